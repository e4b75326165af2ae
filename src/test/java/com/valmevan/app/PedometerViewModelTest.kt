/*
 * Checks PedometerViewModel's derived flows against rows stored through StepRepository, in a fresh
 * in-memory Room database per test. It covers level thresholds, the change of day while the total
 * is shown, the streak, the period reports and the motivation messages. The main dispatcher is an
 * UnconfinedTestDispatcher, so viewModelScope work runs at once and its virtual clock can be moved
 * on. await reads each StateFlow until it holds the expected value, or fails after 5 seconds.
 */
package com.valmevan.app

import androidx.room.Room
import com.valmevan.app.data.local.AppDatabase
import com.valmevan.app.data.repository.StepRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PedometerViewModel's rules over a Room database of its own, filled through StepRepository. */
@RunWith(RobolectricTestRunner::class)
class PedometerViewModelTest {
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private lateinit var repository: StepRepository
    private lateinit var viewModel: PedometerViewModel
    private val main = UnconfinedTestDispatcher()

    @Before
    fun setUp() {
        Dispatchers.setMain(main)
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
        repository = StepRepository(db.stepDao())
        viewModel = PedometerViewModel(repository)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * With value set, field is set to it and daysAgo is ignored: DAY_OF_MONTH set to 1 gives the
     * first of this month. Without it, the date is daysAgo days before today.
     */
    private fun day(daysAgo: Int, field: Int = Calendar.DAY_OF_YEAR, value: Int? = null): String {
        val cal = Calendar.getInstance()
        if (value != null) cal.set(field, value) else cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return format.format(cal.time)
    }

    private fun store(daysAgo: Int, steps: Int) = runBlocking { repository.addStepsForDate(day(daysAgo), steps) }

    /**
     * A StateFlow hands its current value first, so this returns at once when the value already
     * matches.
     */
    private fun <T> await(flow: StateFlow<T>, until: (T) -> Boolean): T = runBlocking { withTimeout(5000) { flow.first(until) } }

    @Test
    fun levelMovesUpAtItsThresholdAndCountsXpFromThePreviousOne() {
        store(0, 29999)
        val below = await(viewModel.userLevel) { it.currentXp == 29999 }
        assertEquals(listOf("Débutant", 0, 30000), listOf(below.name, below.levelIndex, below.nextLevelXp))
        store(0, 1)
        val reached = await(viewModel.userLevel) { it.levelIndex == 1 }
        // At 30000 steps the level moves up: XP restarts from that threshold at 0, and the next
        // level is 50000 XP away.
        assertEquals(listOf("Marcheur", 0, 50000), listOf(reached.name, reached.currentXp, reached.nextLevelXp))
    }

    @Test
    fun dayTotalMovesOnAtMidnightWhileShown() {
        // From UTC-12 to UTC+12 the view model's clock moves on by exactly one day.
        val zones = listOf("GMT-12:00", "GMT+12:00").map { TimeZone.getTimeZone(it) }
        // Reads the view model's private date format so that the test can change its time zone.
        val clock = PedometerViewModel::class.java.getDeclaredField("dateFormat").apply { isAccessible = true }.get(viewModel) as SimpleDateFormat
        val (yesterday, today) = zones.map { zone -> format.clone().let { it as SimpleDateFormat }.apply { timeZone = zone }.format(Date()) }
        runBlocking { repository.addStepsForDate(yesterday, 700); repository.addStepsForDate(today, 300) }
        clock.timeZone = zones[0]
        // A collector keeps todaySteps running while the clock changes zone.
        val shown = CoroutineScope(main).launch { viewModel.todaySteps.collect {} }
        await(viewModel.todaySteps) { it == 700 }
        clock.timeZone = zones[1]
        // Moves virtual time just past one minute, the span in which the view model is expected to
        // read the new date.
        main.scheduler.advanceTimeBy(60_001)
        assertEquals(300, await(viewModel.todaySteps) { it != 700 })
        shown.cancel()
    }

    @Test
    fun streakSkipsTodayShortOfTheGoalAndStopsAtAMissingDay() {
        store(0, 4000)
        store(1, 12000)
        store(2, 10000)
        store(4, 15000)
        // Today's 4000 is short of the 10000 goal and is skipped without ending the streak. One
        // and two days ago count, with 10000 meeting the goal exactly. The missing third day ends
        // the streak, so day four's 15000 is never reached and the result is 2.
        assertEquals(2, await(viewModel.currentStreak) { it > 0 })
    }

    @Test
    fun reportsListEachDayFromThePeriodStartToTodayNewestFirst() {
        store(0, 500)
        val cal = Calendar.getInstance()
        // Days from the week's start to today, both counted: with Monday first and today
        // Wednesday, (4 - 2 + 7) % 7 + 1 = 3; on Sunday, (1 - 2 + 7) % 7 + 1 = 7.
        val weekDays = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7 + 1
        val periods = listOf(
            Triple(viewModel.weekReportEntries, weekDays, day(weekDays - 1)),
            Triple(viewModel.monthReportEntries, cal.get(Calendar.DAY_OF_MONTH), day(0, Calendar.DAY_OF_MONTH, 1)),
            Triple(viewModel.yearReportEntries, cal.get(Calendar.DAY_OF_YEAR), day(0, Calendar.DAY_OF_YEAR, 1))
        )
        for ((flow, days, start) in periods) {
            val entries = await(flow) { it.isNotEmpty() && it[0].steps == 500 }
            assertEquals(days, entries.size)
            assertEquals(listOf(day(0), start), listOf(entries.first().date, entries.last().date))
            assertEquals(entries.sortedByDescending { it.date }, entries)
            // Days without a row are still listed, with 0 steps.
            assertEquals(List(days - 1) { 0 }, entries.drop(1).map { it.steps })
        }
    }

    @Test
    fun motivationMessageFollowsTheShareOfTheGoal() {
        val messages = mapOf(
            99 to "Allez, un premier pas ! 💪",
            999 to "Excellent début, continue !",
            1000 to "Tu es lancé(e), super ! 🚀",
            2500 to "Tu es à 25% ! Continue !",
            5000 to "Plus de la moitié ! Incroyable ! 🔥",
            7500 to "Presque là, accroche-toi ! ⚡",
            9999 to "Encore 1 pas pour l'objectif !",
            10000 to "OBJECTIF ATTEINT ! Tu es une légende ! 🏆🎉"
        )
        // The keys sit on either side of each change of message; at 9999 the message counts the
        // one step left.
        assertEquals(messages, messages.mapValues { viewModel.getMotivationalMessage(it.key) })
    }
}

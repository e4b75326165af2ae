/*
 * Turns the per-day step records held by StepRepository into StateFlows for a pedometer screen:
 * today's count, the week and month totals, a goal streak, per-day report lists and a level taken
 * from the month total. Every flow hangs off one private date ticker, and each new date makes
 * flatMapLatest drop the old repository query and start a new one. Each public flow is shared in
 * viewModelScope with WhileSubscribed(5000) and starts from zero, an empty list or the first
 * level. Plain helpers turn a step count into calories, walking minutes or a message.
 */
package com.valmevan.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valmevan.app.data.repository.StepRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The repository is the only data source; every query goes through its Flow methods, so the values
 * here update whenever it emits.
 */
class PedometerViewModel(
    private val repository: StepRepository
) : ViewModel() {

    /**
     * The same formatter writes today's key, the range bounds and the streak keys, and parses the
     * range bounds, so they must all agree with the date strings stored in the records;
     * zero-padded yyyy-MM-dd also sorts as text in date order, which the reports'
     * sortedByDescending relies on.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // Today's date, checked each minute, so that the day, week and month move on at midnight.
    private val today = flow {
        while (true) {
            emit(getTodayString())
            // Because of the one-minute delay, the new date can reach the flows up to a minute
            // after midnight.
            delay(60_000)
        }
    }.distinctUntilChanged()

    // Today's steps
    val todaySteps: StateFlow<Int> = today.flatMapLatest { repository.getStepsForDateFlow(it) }
        .map { it?.steps ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Weekly total
    val weekSteps: StateFlow<Int> = today.flatMapLatest {
        // The week start is worked out again each time a new date arrives, so it moves on with it;
        // a null sum, as when no rows match, becomes 0 below.
        repository.getStepsBetweenDatesFlow(
            getWeekStartString(),
            it
        )
    }.map { it ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Monthly total
    val monthSteps: StateFlow<Int> = today.flatMapLatest {
        repository.getStepsBetweenDatesFlow(
            getMonthStartString(),
            it
        )
    }.map { it ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Daily goal
    val dailyGoal = 10000

    // Streak calculation
    val currentStreak: StateFlow<Int> = today.flatMapLatest { repository.getAllStepsFlow() }
        .map { records ->
            var streak = 0
            // A missing or short today adds nothing but does not stop the count; it then runs back
            // from yesterday and stops at the first day that is missing or below the goal. Today
            // 4000, yesterday 12000, the day before 11000, then 9000 gives a streak of 2.
            val cal = Calendar.getInstance()
            // Check today first
            var todayStr = dateFormat.format(cal.time)
            val todayRecord = records.find { it.date == todayStr }
            if (todayRecord != null && todayRecord.steps >= dailyGoal) {
                streak++
            }
            // Check backwards from yesterday
            cal.add(Calendar.DAY_OF_YEAR, -1)
            var checking = true
            while (checking) {
                val dateStr = dateFormat.format(cal.time)
                val record = records.find { it.date == dateStr }
                if (record != null && record.steps >= dailyGoal) {
                    streak++
                    cal.add(Calendar.DAY_OF_YEAR, -1)
                } else {
                    checking = false
                }
            }
            streak
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ===== REPORT ENTRIES =====
    // Week report: each day from the start of the week to today
    data class ReportEntry(
        val date: String,
        val steps: Int
    )

    /**
     * Every day in the range gets an entry, with 0 for days that have no record, newest first. If
     * the week starts on Monday and today is Wednesday, the list holds Wednesday, Tuesday and
     * Monday.
     */
    val weekReportEntries: StateFlow<List<ReportEntry>> = today.flatMapLatest { repository.getAllStepsFlow() }
        .map { records ->
            // Generate all dates from this week's start to today
            val dates = generateDateRange(getWeekStartString(), getTodayString())
            dates.map { date ->
                val record = records.find { it.date == date }
                ReportEntry(date = date, steps = record?.steps ?: 0)
            }.sortedByDescending { it.date }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Month report: each day from 1st of month to today
    val monthReportEntries: StateFlow<List<ReportEntry>> = today.flatMapLatest { repository.getAllStepsFlow() }
        .map { records ->
            val dates = generateDateRange(getMonthStartString(), getTodayString())
            dates.map { date ->
                val record = records.find { it.date == date }
                ReportEntry(date = date, steps = record?.steps ?: 0)
            }.sortedByDescending { it.date }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Year report: each day of the year up to today
    val yearReportEntries: StateFlow<List<ReportEntry>> = today.flatMapLatest { repository.getAllStepsFlow() }
        .map { records ->
            val dates = generateDateRange(getYearStartString(), getTodayString())
            dates.map { date ->
                val record = records.find { it.date == date }
                ReportEntry(date = date, steps = record?.steps ?: 0)
            }.sortedByDescending { it.date }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ===== XP / LEVELS =====
    // Levels are determined by the monthly step total
    data class UserLevel(
        val name: String,
        val emoji: String,
        val color: Long,
        val nextLevelXp: Int,
        val currentXp: Int,
        val levelIndex: Int
    )

    /**
     * nextXp is the month total needed to move past this level.
     */
    data class LevelDef(
        val name: String,
        val emoji: String,
        val color: Long,
        val nextXp: Int
    )

    /**
     * The thresholds must rise in order for the loop below to work; Int.MAX_VALUE marks the top
     * level, which has no upper bound.
     */
    private val levelThresholds = listOf(
        LevelDef("Débutant", "🐢", 0xFF90A4AE, 30000),
        LevelDef("Marcheur", "👟", 0xFF66BB6A, 80000),
        LevelDef("Explorateur", "🧭", 0xFF42A5F5, 150000),
        LevelDef("Athlète", "⚡", 0xFFFFCA28, 300000),
        LevelDef("Champion", "🏆", 0xFFFF7043, 500000),
        LevelDef("Légende", "💎", 0xFFCE93D8, Int.MAX_VALUE)
    )

    val userLevel: StateFlow<UserLevel> = monthSteps
        .map { steps ->
            var levelIndex = 0
            // Each threshold that is reached moves the index one past it, so the last one reached
            // sets the level. 100000 steps passes 30000 and 80000, giving index 2; exactly 30000
            // gives index 1.
            for (i in levelThresholds.indices) {
                if (steps >= levelThresholds[i].nextXp && levelThresholds[i].nextXp != Int.MAX_VALUE) {
                    levelIndex = i + 1
                }
            }
            // The Int.MAX_VALUE entry is never counted, so the index stops at 5, the last entry.
            levelIndex = levelIndex.coerceAtMost(levelThresholds.size - 1)
            val def = levelThresholds[levelIndex]
            // currentXp counts steps above the previous threshold and nextLevelXp is the level's
            // span. For 100000 steps that is 100000 - 80000 = 20000 of 150000 - 80000 = 70000.
            val prevXp = if (levelIndex > 0) levelThresholds[levelIndex - 1].nextXp else 0

            // At the top level, nextLevelXp stays Int.MAX_VALUE instead of a span, and currentXp
            // is the steps above 500000.
            UserLevel(
                name = def.name,
                emoji = def.emoji,
                color = def.color,
                nextLevelXp = if (def.nextXp == Int.MAX_VALUE) def.nextXp else def.nextXp - prevXp,
                currentXp = steps - prevXp,
                levelIndex = levelIndex
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserLevel("Débutant", "🐢", 0xFF90A4AE, 30000, 0, 0))

    // ===== HELPERS =====
    private fun getTodayString(): String {
        return dateFormat.format(Date())
    }

    private fun getWeekStartString(): String {
        val cal = Calendar.getInstance()
        // This moves to the locale's first day within the current week. Where Sunday comes first
        // and today is Sunday, the week start is today.
        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
        return dateFormat.format(cal.time)
    }

    private fun getMonthStartString(): String {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        return dateFormat.format(cal.time)
    }

    private fun getYearStartString(): String {
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_YEAR, 1)
        return dateFormat.format(cal.time)
    }

    /**
     * Both dates are parsed to midnight, and the loop adds each day from start to end, both ends
     * included; a start after the end gives an empty list.
     */
    private fun generateDateRange(startDate: String, endDate: String): List<String> {
        val dates = mutableListOf<String>()
        val cal = Calendar.getInstance()
        val end = dateFormat.parse(endDate) ?: return dates
        val start = dateFormat.parse(startDate) ?: return dates
        cal.time = start
        while (!cal.time.after(end)) {
            dates.add(dateFormat.format(cal.time))
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return dates
    }

    /**
     * 10000 steps at 175 cm and 70 kg gives a step of 0.7245 m, a distance of 7.245 km and a
     * result of 70 × 7.245 = 507.15. The result is the weight times the kilometres walked.
     */
    fun calculateCalories(steps: Int, weight: Float, height: Float): Float {
        // Average step length = height * 0.414 (in cm)
        val stepLength = height * 0.414f / 100f // in meters
        val distanceKm = (steps * stepLength) / 1000f
        return weight * distanceKm
    }

    /**
     * Integer division drops any part minute, so 250 steps gives 2.
     */
    fun calculateWalkingTimeMinutes(steps: Int): Int {
        // Average walking speed ~100 steps per minute
        return steps / 100
    }

    fun getMotivationalMessage(steps: Int): String {
        // The percentage is cut down, not rounded: 1 to 99 steps give 0 and the first message, and
        // 9999 gives 99, which shows "Encore 1 pas".
        val percentage = (steps.toFloat() / dailyGoal * 100).toInt()
        return when {
            percentage == 0 -> "Allez, un premier pas ! 💪"
            percentage < 10 -> "Excellent début, continue !"
            percentage < 25 -> "Tu es lancé(e), super ! 🚀"
            percentage < 50 -> "Tu es à ${percentage}% ! Continue !"
            percentage < 75 -> "Plus de la moitié ! Incroyable ! 🔥"
            percentage < 90 -> "Presque là, accroche-toi ! ⚡"
            percentage < 100 -> "Encore ${dailyGoal - steps} pas pour l'objectif !"
            else -> "OBJECTIF ATTEINT ! Tu es une légende ! 🏆🎉"
        }
    }
}

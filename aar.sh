#!/bin/sh
# Run by Maven at initialize. Unpacks the androidx jars and AARs that maven-dependency-plugin copied
# into target/aar: their classes go into target/classes (test ones into target/test-classes), and
# aapt links their resources with the app's manifest into R classes and target/resources.ap_.
set -e
cd target
rm -rf x r && mkdir -p x r classes test-classes
res= pkgs=com.valmevan.app
for f in aar/main/* aar/test/*; do
  out=classes; case $f in aar/test/*) out=test-classes;; esac
  case $f in *.jar) unzip -qo $f -d $out; continue;; esac
  d=x/$(basename $f .aar); unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  if [ $out = classes ] && [ -d $d/res ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
# aapt reads neither the <id name=…/> short form nor core's android:lStar attribute.
find x -path '*/values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages $pkgs -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)

#!/bin/bash
# Builds the app with Capacitor's source and starts MainActivity under Robolectric in its test.
set -e
cd "$(dirname "$0")"
npm i --prefix . --no-save @capacitor/android@6.2.2
C=node_modules/@capacitor/android/capacitor/src/main T=$PWD/target
mkdir -p $T/gen $T/out/com/android/tools
dep() { for d; do IFS=: read g a v t <<<$d; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type></dependency>"; done; }
cat > $T/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>
$(dep androidx.appcompat:appcompat:1.4.2:aar androidx.coordinatorlayout:coordinatorlayout:1.2.0:aar androidx.webkit:webkit:1.12.1:aar \
  org.apache.cordova:framework:10.1.1:aar org.robolectric:robolectric:4.18.1 org.robolectric:android-all:14-robolectric-10818077 junit:junit:4.13.2)
</dependencies></project>
POM
mvn -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
S= P=
for a in $T/lib/*.aar; do
  x=${a%.aar}; unzip -qo $a -d $x; mv $x/classes.jar $x.jar
  P=$P:$(grep -o 'package="[^"]*' $x/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $x/res ] && S="$S -S $x/res"
done
sed -i 's/<id name=/<item type="id" name=/' $(grep -rl --include=*.xml '<id name=' $T/lib)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $C/res $S -I $T/lib/android-all-*.jar \
  -A src/main/assets -A $C/assets -F $T/app.ap_ -J $T/gen --custom-package com.getcapacitor.android --extra-packages ${P#:}
CP=$(echo $T/lib/*.jar | tr ' ' :)
javac -d $T/out -cp $CP $(find src $C/java $T/gen -name '*.java')
echo android_resource_apk=$T/app.ap_ > $T/out/com/android/tools/test_config.properties
java -cp $T/out:$CP org.junit.runner.JUnitCore de.daltezo.hohenneuendorf.app.MainActivityTest

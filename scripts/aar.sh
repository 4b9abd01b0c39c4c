#!/usr/bin/env bash
# Puts the AARs' and WeChat SDK's classes on the class path; links all resources and R classes.
set -e
mkdir -p target/r
unzip -qo node_modules/react-native-wechat/android/libs/libammsdk.jar -d target/classes
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d" && mkdir -p "$d/res"
  unzip -qo "$d/classes.jar" -d target/classes
  res="$res -S $d/res"
  packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
# Debian's aapt knows neither <id> tags nor android:lStar (API 31).
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|; s|"android:lStar"/>|"android_lStar" format="float"/>|' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)

#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res for linking), then links the
# app's resources with Debian's aapt into R classes and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res); PKGS=com.leaf.common:com.leaf.app:com.leaf.cctv
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -e $d/.done ]; then
    rm -rf $d; mkdir -p $d; unzip -q -o "$aar" -d $d
    [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
    for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
    [ -d $d/res ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' $d/res/values*/*.xml 2>/dev/null || true
    touch $d/.done
  fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    RES+=(-S $d/res)
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I $FW --custom-package com.leaf.appsdk --extra-packages $PKGS -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.leaf.appsdk
P

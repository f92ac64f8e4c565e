#!/bin/sh
# Run by Maven (generate-sources) after the AARs are copied to target/aars: unpacks their classes
# into target/classes, then builds the resource APK (target/choptorch.ap_) with Debian's aapt from
# src/main/res and every AAR's res, with an R.java for each library package.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/classes $T/aar $T/generated-sources/r
set --
packages=""
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -f "$dir/res/values/values.xml" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
             -e '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
    fi
    set -- "$@" -S "$dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/choptorch.ap_ -J $T/generated-sources/r \
  --extra-packages "${packages#:}"
# The app's own R is the hand-written src/main/java/net/sybetec/choptorch/R.java.
rm $T/generated-sources/r/net/sybetec/choptorch/R.java

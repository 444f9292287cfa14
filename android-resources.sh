#!/bin/sh
# Run by Maven (generate-sources) in target/: puts each AAR's classes into classes/, makes R for
# this package and for each AAR with resources with Debian's aapt, and the resource APK and
# com/android/tools/test_config.properties that Robolectric's binary resource mode reads.
set -e
mkdir -p classes test-classes/com/android/tools r
res=''
pkgs=''
for a in aar/*.aar; do
  d=${a%.aar}
  mkdir -p "$d"
  (cd "$d" && "$JAR" xf "../../$a")
  (cd classes && "$JAR" xf "../$d/classes.jar")
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $res -I "$FRAMEWORK" -J r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welrobex.androidtools\n' \
  "$BASE/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

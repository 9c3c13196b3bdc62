#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts the classes.jar of each AAR that Maven copied on the
# class path and links the app's and the AARs' res/ with Debian's aapt, making R for the app and for
# each library package, and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar $t/test-aar/*.aar; do
  [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"
done
res=(-S src/main/res)
pkgs=()
for d in $t/aar/*/; do
  [ -f "${d}classes.jar" ] && unzip -qo "${d}classes.jar" -d $t/classes
  [ -d "${d}res" ] && res+=(-S "${d}res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)")
done
for d in $t/test-aar/*/; do
  [ -f "${d}classes.jar" ] && unzip -qo "${d}classes.jar" -d $t/test-aar/classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
# The manifest class that aapt would write stands in src/main/java already.
rm -f $t/generated-sources/r/com/lanvaza/apparent/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanvaza.apparent
PROPS

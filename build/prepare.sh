#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes onto the class path, makes R
# with Debian's aapt from src/main/res and the AARs' res, writes BuildConfig and Robolectric's test config.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
PKG=co.touchlab.android.onesecondeveryday
GEN=$T/generated-sources/android
stamp=$T/android.stamp
if [ -f "$stamp" ] && [ -d "$T/classes/android/support" ] && [ -d "$GEN" ] &&
   [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" "$B/pom.xml" "$0" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
X=$T/aar
rm -rf "$X" "$GEN" "$T/assets"
mkdir -p "$X" "$GEN" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S "$B/src/main/res")
pkgs=()
unpack() { # aar, class folder
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/assets/"; fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" "${res[@]}" -A "$T/assets" \
  --extra-packages "$extra" -F "$T/resources.ap_"
mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "debug";
}
JAVA
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=$PKG
PROPS
touch "$stamp"

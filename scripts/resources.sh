#!/usr/bin/env bash
# Compiles the app's res/ with the AARs' res/ (Debian's aapt), writes R for the app and for each
# library package, unpacks the AARs' classes where javac and the tests find them, and writes
# Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
done
args=(); pkgs=()
for d in "$T"/aar/*/; do
    if [ -f "$d/classes.jar" ] && [ ! -f "$d/.unpacked" ]; then
        (cd "$T/classes" && unzip -qo "../../$d/classes.jar")
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && unzip -qo "../../$j"); done
        touch "$d/.unpacked"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
# the ico4a library's R is used by the tree (its classes are a stand-in in stubs/)
pkgs+=(divstar.ico4a)
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -I "$FRAMEWORK" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brivirio.messenger
CFG

#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources:
# - the AARs' classes onto the class paths (main: target/classes, Robolectric's: target/test-classes),
# - R sources and the resource package from the manifest and res/ with Debian's aapt,
# - Robolectric's test_config.properties pointing at them,
# - native-lib compiled with g++ for this machine.
# Usage: android.sh <project dir> <target dir> <java home>
set -euo pipefail
base=$1 target=$2 jhome=$3
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <aar dir> <classes dir> <res list var>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' >/dev/null
        done
        if [ "$3" = res ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
}

res_args=() packages=()
unpack "$target/aars" "$target/classes" res
unpack "$target/test-aars" "$target/test-classes" none

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/stringface.ap_" --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/stringface.ap_
android_custom_package=com.lanbevik.stringface
EOF

mkdir -p "$target/native"
g++ -O2 -std=c++17 -shared -fPIC -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/native/libnative-lib.so" "$base/src/main/cpp/native-lib.cpp"

#!/bin/bash
# Prepares the Android parts that Maven has no plugin for: unpacks the AARs that
# dependency:copy-dependencies put in <build>/aars, runs aapt to make R and the resource
# package, and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"
BUILD="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$BUILD/classes" "$BUILD/test-classes/com/android/tools" "$BUILD/aar" "$BUILD/generated-sources/r" "$BUILD/assets"

res_args=()
packages="com.obtavan.auction"
for aar in "$BUILD"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$BUILD/aar/$name"
    case "$name" in
        androidx.*) dest="$BUILD/test-classes" ;;
        *) dest="$BUILD/classes" ;;
    esac
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && unzip -qo "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" -x 'META-INF/*')
        done
    fi
    case "$name" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done

if [ -d "$BASE/src/main/assets" ]; then
    cp -r "$BASE/src/main/assets/." "$BUILD/assets/"
fi

aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" \
    -S "$BASE/src/main/res" "${res_args[@]}" \
    -A "$BUILD/assets" \
    -J "$BUILD/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$BUILD/resources.ap_"

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BUILD/assets
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.obtavan.auction
PROPS

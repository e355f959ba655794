#!/bin/sh
# Build step run by Maven in generate-sources: puts the support library AARs' classes on the class
# path and makes R and the resource APK (target/app.ap_) with Debian's aapt.
set -e
cd "$(dirname "$0")"
S=""
PKGS=""
for aar in target/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="target/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ "$scope" = test ]; then classes=target/test-classes; else classes=target/classes; fi
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        S="$S -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PKGS="${PKGS:+$PKGS:}$pkg"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$PKGS" -F target/app.ap_

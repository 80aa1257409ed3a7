#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the AARs' classes on the class path (test-only
# AARs on the test class path) and links the resources with Debian's aapt2 against framework-res.apk
# into target/resources.ap_, with R classes for the libraries. The app's own R stays the committed
# src/main/java/se/jalnevio/app/R.java; src/main/res/values/public.xml keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aar" "$t/res-flat" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/res-flat" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes"
packages=()
flats=()
for aar in "$t"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    dest=$t/classes
    [ -e "$t/aars/main/$name.aar" ] || dest=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/res-flat/$name.zip"
        flats+=(-R "$t/res-flat/$name.zip")
    fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip"
aapt2 link -o "$t/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
    -A src/main/assets --java "$t/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --auto-add-overlay "${flats[@]}" -R "$t/res-flat/app.zip"
rm "$t/generated-sources/aapt/se/jalnevio/app/R.java"

#!/usr/bin/env bash
# The part of Android's build that Maven lacks, run by exec-maven-plugin: it unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes in target/classes, generates R
# with Debian's aapt and writes the test config that Robolectric reads.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r lstar
mkdir -p aar classes generated-sources/r test-classes/com/android/tools lstar/res/values
res=() packages=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 wants ids declared as items.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# Debian's framework-res is API 29; androidx.core uses android:lStar (API 31) under its real id.
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I lstar/lstar.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_ 2> aapt.log \
    || { cat aapt.log; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$(realpath ../src/main/AndroidManifest.xml)" "$(realpath resources.ap_)" \
    > test-classes/com/android/tools/test_config.properties

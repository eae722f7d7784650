#!/usr/bin/env bash
# Build step, run by antrun in generate-sources from the project's root (see pom.xml).
# Maven puts no AAR on a class path, so this unpacks the AARs that copy-dependencies left in
# target/aars: the classes of main/ into target/classes, those of test/ into target/test-classes.
# Then one call of Debian's aapt makes the resource APK and every R class (the app's and, through
# --extra-packages, each library's), and Robolectric is told where they are.
set -euo pipefail
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # The test folder holds the whole closure; only the test-only AARs go to test-classes.
        if [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ]; then continue; fi
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt of Android 10 knows neither <id name="x"/> nor the API 31 attribute lStar.
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e 's| *android:lStar="[^"]*"||g' -e '/<attr name="android:lStar"\/>/d' {} +
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
mkdir -p "$target/generated-sources/r" "$target/tmp" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.brirevex.issuesdb
PROPS

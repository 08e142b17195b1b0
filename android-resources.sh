#!/bin/bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aar
# (their classes into target/classes), merges the app's, the libraries' and the Capacitor
# plugins' resources with aapt into R classes and a resource apk, and tells Robolectric where
# they are (com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-res" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/assets" "$T/generated-sources/r" "$T/classes/com/android/tools"
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=()
for manifest in node_modules/@*/*/android/src/main/AndroidManifest.xml \
        node_modules/@capacitor/android/capacitor/src/main/AndroidManifest.xml; do
    packages+=("$(grep -o 'package="[^"]*"' "$manifest" | cut -d'"' -f2)")
    dir=$(dirname "$manifest")/res
    [[ -d $dir && $dir != node_modules/@capacitor/android/* ]] && res+=(-S "$dir")
done
for aar in "$T"/aar/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; done
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [[ -d $dir/res ]]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
cp -r src/main/assets/. node_modules/@capacitor/android/capacitor/src/main/assets/. "$T/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.apk" -A "$T/assets" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.mirelix.app
EOF

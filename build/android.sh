#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of the AARs that
# target/aar holds into target/classes, has aapt make R and the resource package from
# src/main/res and the manifest, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "$t/aar-x/$n" && mkdir -p "$t/aar-x/$n"
  unzip -qo "$a" -d "$t/aar-x/$n"
  if [ -f "$t/aar-x/$n/classes.jar" ]; then
    unzip -qo "$t/aar-x/$n/classes.jar" -d "$t/classes"
  fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.core:com.google.android.gms.common \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar-x/core/res" -S "$t/aar-x/play-services-basement/res" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=at.dorvimex.InntalApp
PROPS

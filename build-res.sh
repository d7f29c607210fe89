#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resources package with
# aapt2. Run by Maven (generate-sources) from the project root; $1 is the framework-res.apk to link.
set -euo pipefail
fw="$1"
mkdir -p target/classes target/test-classes target/aapt/lib target/generated-sources/aapt
rm -f target/aapt/lib/*.zip
packages=""
libs=()
for scope in main test; do
  out=target/classes; [ "$scope" = test ] && out=target/test-classes
  for aar in target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="${packages:+$packages:}$pkg"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "target/aapt/lib/$(basename "$dir").zip"
      libs+=(-R "target/aapt/lib/$(basename "$dir").zip")
    fi
  done
done
aapt2 compile --dir src/main/res -o target/aapt/app.zip
aapt2 link -o target/aapt/resources.ap_ -I "$fw" --manifest src/main/AndroidManifest.xml \
  --java target/generated-sources/aapt --extra-packages "$packages" -A src/main/assets \
  --auto-add-overlay "${libs[@]}" -R target/aapt/app.zip
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/aapt/resources.ap_
android_custom_package=com.dormevia.downloadvideobrowserfree
PROPS

#!/bin/bash
# Run by the pom (initialize): unpacks the AARs that Maven copied to target/aar-files (classes onto
# the class path, test-only ones into test-classes), then links the AARs' and the app's resources
# with Debian's aapt2 into R (final ids) and the resource apk that Robolectric reads.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
packages=()
flats=()
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest=$T/classes
  case $name in monitor-*|espresso-*) dest=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip exits 11 when the jar has no META-INF to leave out
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/flat/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    flats+=(-R $T/flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
app=()
if [ -d src/main/res ]; then
  rm -f $T/flat/app.zip
  aapt2 compile --dir src/main/res -o $T/flat/app.zip
  app=(-R $T/flat/app.zip)
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# com.facebook: the code names com.facebook.R, the Facebook SDK's R before it split into modules.
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}"):com.facebook" "${assets[@]}" "${flats[@]}" "${app[@]}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dk.rallara
PROPS

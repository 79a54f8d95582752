#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths (test-only AARs on
# the test one), compiles the app's resources with the AARs' by aapt into R sources and
# target/resources.ap_, and tells Robolectric where that APK is.
set -e
t=target
x=$t/aar/x
rm -rf $x $t/generated-sources/r $t/resources.ap_
mkdir -p $x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/lstar/res/values
res=()
pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x/$name"
  out=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    out=$t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/$name/AndroidManifest.xml" | head -n 1)")
    if [ -d "$x/$name/res" ]; then
      # aapt v1 does not know the <id name="x"/> tag.
      find "$x/$name/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
      res+=(-S "$x/$name/res")
    fi
  fi
  for jar in "$x/$name"/classes.jar "$x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done
# framework-res.apk is API 29: androidx.core needs attr lStar of API 31 under its public id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/values.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_ 2>&1 | grep -v 'beyond type entryCount' || true
[ -f $t/resources.ap_ ] || exit 1
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.aldatra.android.oko_m3\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

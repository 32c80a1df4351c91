#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied
# (their classes into target/classes, Robolectric's test AARs' into target/test-classes), makes R
# and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' resources, and writes
# the test_config.properties that gives Robolectric the manifest and the binary resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=()
for kind in aar test-aar; do
  out=$t/classes
  [ $kind = test-aar ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/$kind/*.aar; do
    x=$t/unpacked/$(basename "$a" .aar)
    rm -rf "$x" && mkdir -p "$x"
    unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    [ $kind = aar ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml | head -n 1)")
    [ -n "$(ls -A "$x"/res 2>/dev/null)" ] || continue
    res+=(-S "$x"/res)
    # aapt v1 does not take these aapt2-era forms of the libraries' resources.
    find "$x"/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g' {} +
    find "$x"/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velnovex.driverapp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

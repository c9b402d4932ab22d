#!/usr/bin/env bash
# Runs in generate-sources: unpacks the AARs that Maven copied, puts their classes on the classpath,
# lets Debian's aapt make R from the app's and the AARs' resources, and tells Robolectric where the
# manifest and the resource APK are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/ids"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/ids/values"
res_args=() packages=()
for f in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  done
  if [ -d "$d/res" ]; then
    # aapt1 reads <id name=".."/> only as <item type="id" ../>, and no format on android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
# every @+id of every res dir is declared up front, so forward @id references resolve
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$root/src/main/res" "$t/aar" --include='*.xml' 2>/dev/null \
    | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -0 ttf \
  -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" -S "$root/stubs/res" "${res_args[@]}" -S "$t/ids" -A "$root/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.seltaria.holidayrecipes
PROPS

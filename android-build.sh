#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs' classes, makes R with Debian's aapt and
# writes the config that lets Robolectric find the manifest and the packaged resources.
set -euo pipefail
t=target
rm -rf "$t/aar/res" "$t/gen" && mkdir -p "$t/aar/res" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir="$t/aar/res/$name"; mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi; done
  if [ -d "$dir/res" ]; then
    # aapt 1 and the API 29 framework know neither android:lStar nor <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/ *android:lStar="[^"]*"//' -e '/"android:lStar"/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
for aar in "$t"/aar/test/*.aar; do
  if [ -f "$t/aar/main/$(basename "$aar")" ]; then continue; fi
  dir="$t/aar/res/test-$(basename "$aar" .aar)"; mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/test-classes"; fi; done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 ttf -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/gen" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=net.zalveno.app
CONF

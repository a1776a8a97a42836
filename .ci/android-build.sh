#!/usr/bin/env bash
# Run by Maven in 'initialize': puts the classes of every AAR dependency on the class paths, makes
# the resource table and the R classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base="$1"; target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=(com.torrora.android.sdk)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); out="$target/aar-x/$name"
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" >/dev/null 2>&1
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  # UCrop's screen: its resources; the support appcompat under it reads the androidx ones.
  [[ "$package" == com.yalantis.ucrop ]] && res_args+=(-S "$out/res")
  [[ "$package" == com.yalantis.ucrop || "$package" == android.support.v7.appcompat ]] && packages+=("$package")
  if [[ "$package" == android.support.v7.appcompat ]]; then
    # Its layouts name android.support.* views where androidx's name androidx.* ones: keep them as sv7_*.
    rm -rf "$target/sv7"; mkdir -p "$target/sv7/res/layout"
    for f in $(grep -l 'android\.support' "$out"/res/layout/*.xml); do
      sed 's#@layout/abc_#@layout/sv7_abc_#g' "$f" > "$target/sv7/res/layout/sv7_$(basename "$f")"
    done
    res_args+=(-S "$target/sv7/res")
  fi
  if [[ "$package" == androidx.* && -d "$out/res" ]]; then
    # aapt 1 knows neither android:lStar (API 31) nor <id name=".."/> in values files.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$out/res"); packages+=("$package")
  fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
r="$target/generated-sources/r/android/support/v7/appcompat/R.java"
[ -f "$r" ] && sed -i -f <(sed -n 's/.*int sv7_\([a-z_]*\)=\(0x[0-9a-f]*\);.*/s#int \1=0x[0-9a-f]*;#int \1=\2;#/p' "$r") "$r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calranor.dance.beatparty.sg
PROPS

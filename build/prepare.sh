#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars (classes onto the class path, res for
# aapt), links src/main/res with Debian's aapt into R.java and a resource apk, and tells Robolectric
# where that apk is. Run by Maven at generate-sources; see pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
stamp=$T/aar/.unpacked
if [ ! -f $stamp ] || [ -n "$(find $T/aars $T/test-aars -newer $stamp -name '*.aar' 2>/dev/null)" ]; then
  for f in $T/aars/*.aar $T/test-aars/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$n; out=$T/classes
    case "$f" in $T/test-aars/*) out=$T/test-classes;; esac
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt v1 rejects some library resource forms: rewrite them in the unpacked copy only.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
      find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch $stamp
fi
# Packages whose library classes read their own R.
pkgs=$(for d in $T/aar/*/; do [ -f "$d/classes.jar" ] && [ -d "$d/res" ] && \
  unzip -p "$d/classes.jar" '*.class' 2>/dev/null | grep -aoE '[a-z][a-z0-9_]*(/[a-z0-9_]+)+/R\$[a-z]+' || true; done \
  | sed -E 's#/R\$[a-z]+$##' | sort -u | tr / . | grep -v '^us\.brinonex\.elsa$' | paste -sd: -)
args=()
for d in $T/aar/*/; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The intro onboarding's three lessons ship as the asset onboarding.zip, packed from src/main/onboarding;
# each audio file a lesson names is a placeholder tone.
rm -rf $T/onboarding $T/assets/onboarding.zip && mkdir -p $T/assets && cp -r src/main/onboarding $T/onboarding
for d in $T/onboarding/*/; do
  for a in $(sed -n 's/.*"audio_path": *"\([^"]*\)".*/\1/p' "$d/lesson.json"); do cp src/main/res/raw/correct_answer.wav "$d/$a"; done
done
jar --create --no-manifest --file $T/assets/onboarding.zip -C $T/onboarding .
assets+=(-A $T/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r ${pkgs:+--extra-packages "$pkgs"} \
  -F $T/elsa-resources.apk
echo "android_resource_apk=$PWD/$T/elsa-resources.apk" > $T/test-classes/com/android/tools/test_config.properties

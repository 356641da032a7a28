#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/resources.ap_ (read by Robolectric), writes
# the libraries' R classes, and fails when aapt gives an app resource another id than the
# checked-in R.java holds.
#   usage: resources.sh PROJECT_DIR CAPACITOR_DIR
set -euo pipefail
base=$1
cap=$2
t=$base/target
x=$t/aar-x
gen=$t/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$x" "$gen" "$t/lstar"
mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes" "$t/lstar/res/values"

packages=com.getcapacitor.android
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$x/$n
  unzip -qo "$a" -d "$d"
  # Robolectric's own AARs are for the tests only.
  case $n in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  # aapt v1 knows no <id name="x"/>, only <item type="id" name="x"/>.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

# API 29's framework-res.apk lacks android:attr/lStar (API 31), which androidx core uses: a tiny
# "android" package declares it at its real id.
cat > "$t/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$t/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"

# The first -S wins; the rest are overlays, the libraries Capacitor uses first.
res=(-S "$base/src/main/res" -S "$cap/res")
for n in appcompat-1 appcompat-resources coordinatorlayout fragment activity-1 webkit core-1; do
  for d in "$x"/$n*; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
done
for d in "$x"/*; do
  if [ -d "$d/res" ] && [[ " ${res[*]} " != *" $d/res "* ]]; then res+=(-S "$d/res"); fi
done

# API 29's aapt knows no foregroundServiceType "specialUse": its copy of the manifest goes without.
mkdir -p "$t/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" \
  > "$t/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -A "$cap/assets" \
  -I "$framework" -I "$t/lstar.apk" \
  -F "$t/resources.ap_" -m -J "$gen" --output-text-symbols "$t" --extra-packages "$packages" \
  2>&1 | { grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' || true; }

# The checked-in R.java is the one compiled: every id it gives a linked resource must be aapt's.
type=
drift=0
while IFS= read -r line; do
  if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then
    type=${BASH_REMATCH[1]}
  elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]]; then
    name=${BASH_REMATCH[1]}
    got=$(awk -v t="$type" -v n="$name" '$2 == t && $3 == n { print $4 }' "$t/R.txt")
    if [ -n "$got" ] && (( got != BASH_REMATCH[2] )); then
      echo "resources.sh: R.$type.$name is ${BASH_REMATCH[2]} in R.java but aapt gave $((got))" >&2
      drift=1
    fi
  fi
done < "$base/src/main/java/com/drabevel/app/R.java"
[ "$drift" -eq 0 ] || exit 1
rm -f "$gen/com/drabevel/app/R.java" "$gen/androidx/viewpager/R.java"

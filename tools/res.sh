#!/usr/bin/env bash
# Resource step: aapt v1 (Debian) links app res + every AAR's res into one resources.apk and
# writes R.java for the app and for every library package (same ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}; MANIFEST=${MANIFEST:-$T/merged/AndroidManifest.xml}; X=$T/aar-classes; OUT=$T/res-out; GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN"
S=(); PKGS=()
for d in "$X"/*/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # copy, then rewrite what aapt v1 cannot read
    r=$T/aar-res/$(basename "$d"); rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
    # aapt2-only short form <id name="x"/>  ->  <item name="x" type="id"/>
    find "$r" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    # attributes newer than the framework-res.apk (Android 10) that -I gives: drop their use
    find "$r" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    S+=(-S "$r")
  fi
  # a library needs an R class only if it declares resources (R.txt not empty)
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)   # assets go inside resources.apk
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" \
  "${A[@]}" -F "$OUT/resources.apk" -J "$GEN" "$@"
# (the merged manifest is written by the manifest merger, run from Maven: see pom.xml)
# android:lStar was dropped above: give androidx.core's code the field it links against,
# pointing at the app-namespace lStar slot of the same styleable
for f in $(grep -rl 'ColorStateListItem_lStar = ' "$GEN"); do
  grep -q 'ColorStateListItem_android_lStar = ' "$f" || sed -i -E \
    's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1\n        public static final int ColorStateListItem_android_lStar = \2; /* aapt v1 workaround */#' "$f"
done

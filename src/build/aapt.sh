#!/bin/bash
# Compile Android resources with Debian's aapt (v1) and put unpacked AAR classes on the class paths.
# usage: aapt.sh BASEDIR BUILDDIR FRAMEWORK_RES_APK EXTRA_APP_PACKAGES(colon-separated, may be empty)
# Expects maven-dependency-plugin to have copied compile/runtime AARs into BUILDDIR/aar-files/main/
# and test-only AARs into BUILDDIR/aar-files/test/ (plexus-archiver cannot unpack *.aar itself).
set -euo pipefail
base=$1 out=$2 fw=$3 extra=${4:-}
gen=$out/generated-sources/aapt
rm -rf "$gen" "$out/aars"; mkdir -p "$gen" "$out/classes" "$out/test-classes"
# unzip is ~10x faster than a JVM per `jar xf` (about 80 archives with material + play-services)
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2" || [ $? -eq 1 ]; }; else x() { (cd "$2" && jar xf "$1"); }; fi
for kind in main test; do
  for f in "$out/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d="$out/aars/$kind/$(basename "$f" .aar)"; mkdir -p "$d"; x "$f" "$d"
  done
done
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

res=(-S "$base/src/main/res")          # app resources first: they win over library ones
pkgs=()
[ -n "$extra" ] && pkgs+=("$extra")
for d in "$out"/aars/main/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$out/classes"
  for l in "$d"/libs/*.jar; do [ -f "$l" ] && x "$l" "$out/classes"; done
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not understand the <id name="x"/> shorthand (used by lifecycle/savedstate >= 2.3/1.1);
    # it also rejects a format on a framework attr inside <declare-styleable> ("Attribute "android:alpha"
    # has already been defined", constraintlayout 2.0.x), which aapt2 ignores
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 wants an id declared before "@id/x" refers to it; aapt2 doesn't (material 1.4 layouts)
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
for d in "$out"/aars/test/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$out/test-classes"
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra_pkgs=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$extra_pkgs" \
  -F "$out/babysleep.ap_"

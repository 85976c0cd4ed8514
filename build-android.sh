#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources.
# 1. unpack every AAR that maven-dependency-plugin copied to target/aar/{main,test}
# 2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
# 3. aapt (aapt1) over app res + every AAR res -> app R.java, R.txt and a resource apk for Robolectric
# 4. one R.java per library package, holding that library's symbols (its R.txt) with the merged ids
set -euo pipefail
BASEDIR=$1          # ${project.basedir}
TARGET=$2           # ${project.build.directory}
FRAMEWORK=$3        # framework-res.apk for aapt -I
APP_PACKAGE=$4      # net.quavero.auctioncheckermvc.auctions

AAR_MAIN=$TARGET/aar/main
AAR_TEST=$TARGET/aar/test
UNPACK=$TARGET/aar-unpacked
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/app-resources.ap_
mkdir -p "$UNPACK" "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 aar file, $2 classes dir
  local aar=$1 dest=$UNPACK/$(basename "$1" .aar)
  if [ ! -f "$dest/.stamp" ] || [ "$aar" -nt "$dest/.stamp" ]; then
    rm -rf "$dest"; mkdir -p "$dest"
    unzip -qq -o "$aar" -d "$dest"
    touch "$dest/.stamp"
  fi
  if [ ! -f "$2/.aar-$(basename "$aar")" ]; then
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      # exit 11 = nothing but META-INF in the jar (support-v4 28 is an empty umbrella)
      [ -f "$jar" ] || continue
      if unzip -Z1 "$jar" | grep -q '^META-INF/'; then
        unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
      else
        unzip -qq -o "$jar" -d "$2"
      fi
    done
    touch "$2/.aar-$(basename "$aar")"
  fi
}

RES_ARGS=()
declare -A LIB_RTXT   # library package -> its R.txt file(s)
for aar in "$AAR_MAIN"/*.aar; do
  unpack "$aar" "$TARGET/classes"
  dest=$UNPACK/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
  if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then RES_ARGS+=(-S "$dest/res"); fi
  if [ -s "$dest/R.txt" ]; then LIB_RTXT[$pkg]="${LIB_RTXT[$pkg]:-} $dest/R.txt"; fi
done
for aar in "$AAR_TEST"/*.aar; do
  [ -f "$AAR_MAIN/$(basename "$aar")" ] && continue
  unpack "$aar" "$TARGET/test-classes"
done

# aapt is only re-run when some input is newer than the apk
if [ -f "$APK" ] && [ -f "$GEN/.done" ] && [ -z "$(find "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" "$AAR_MAIN" "$0" -newer "$APK" -print -quit)" ]; then
  exit 0
fi
rm -rf "$GEN"; mkdir -p "$GEN"
echo "aapt: app res + $(( ${#RES_ARGS[@]} / 2 )) library res dirs, ${#LIB_RTXT[@]} library R classes"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --output-text-symbols "$TARGET" \
  -F "$APK"

# library R classes: the library's own symbol list, ids taken from the merged table (target/R.txt)
for pkg in "${!LIB_RTXT[@]}"; do
  [ "$pkg" = "$APP_PACKAGE" ] && continue
  out=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { merged[$2 " " $3] = $0; next }
    {
      key = $2 " " $3
      if (!(key in merged)) { missing++; next }
      if (seen[key]++) next
      split(merged[key], f, " ")
      val = merged[key]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      if (!(f[2] in body)) order[++n] = f[2]
      body[f[2]] = body[f[2]] "    public static " f[1] " " f[3] " = " val ";\n"
    }
    END {
      print "/* generated from the library R.txt with ids of the merged table */"
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"
      print "}"
      if (missing) print "build-android.sh: " pkg ": " missing " symbols missing from merged R.txt" > "/dev/stderr"
    }' "$TARGET/R.txt" ${LIB_RTXT[$pkg]} > "$out"
done
touch "$GEN/.done"

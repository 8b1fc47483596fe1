#!/usr/bin/env bash
# Android resources and AAR libraries for a plain Maven build (run by maven-antrun-plugin
# in generate-sources). Needs Debian's packages aapt (it ships aapt and aapt2, 10.0.0),
# android-framework-res (API 29 framework-res.apk) and unzip.
#  1. unzips every AAR of the resolved dependency list (AAR_LIST, written by
#     dependency:build-classpath with includeTypes=aar, in Maven's order) into AAR_DIR/<name>/
#  2. unzips each AAR's classes.jar and libs/*.jar into CLASSES_DIR (target/classes is on the
#     compile and test class paths; Maven itself puts no AAR on a class path)
#  3. aapt2 compile: each library's res/ once (AAR_DIR/<name>/res.zip), the app's RES_DIRS every time
#  4. aapt2 link: app res over library res (-R, last wins; --auto-add-overlay) against the API 29
#     framework -> APK (resources.ap_, which Robolectric reads through test_config.properties)
#     and SYM_DIR/R.txt (all ids); res/values/public.xml pins the app's own ids. The R.java
#     aapt2 writes for the app package goes to SYM_DIR/java, for reference only: the committed,
#     hand-made R classes are the ones compiled.
#  5. writes GEN_DIR/<library package>/R.java for every library with resources (its R.txt).
set -euo pipefail
: "${AAR_LIST:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${GEN_DIR:?}" "${SYM_DIR:?}" "${APK:?}" "${MANIFEST:?}" "${RES_DIRS:?}"
FRAMEWORK=${FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$AAR_DIR" "$CLASSES_DIR" "$SYM_DIR"
lib_res=()   # lowest precedence first
lib_pkgs=(); lib_rtxt=()
IFS=: read -r -a entries < "$AAR_LIST" || true
for aar in "${entries[@]}"; do
  case "$aar" in *.aar) ;; *) continue ;; esac
  name=$(basename "$aar" .aar)
  dir="$AAR_DIR/$name"
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$CLASSES_DIR"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      "$AAPT2" compile --dir "$dir/res" -o "$dir/res.zip"
    fi
    touch "$dir/.unpacked"
  fi
  # Maven lists a library before its dependencies; with -R the last one wins
  [ -f "$dir/res.zip" ] && lib_res=("$dir/res.zip" "${lib_res[@]}")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [[ " ${lib_pkgs[*]} " != *" $pkg "* ]]; then lib_pkgs+=("$pkg"); lib_rtxt+=("$dir/R.txt"); fi
  fi
done

# the committed R classes fix the ids of the app's resources
python3 "$(dirname "$0")/gen_public_xml.py" --res "${RES_DIRS%% *}" --public "$SYM_DIR/public-res/values/public.xml" \
  --r src/main/java/melnovio/tenacity/tas/R.java --r src/main/java/im/zego/expresssample/faceu/demo/R.java
app_res=()   # RES_DIRS lists the highest precedence first
i=0
for d in $RES_DIRS "$SYM_DIR/public-res"; do
  [ -d "$d" ] || continue
  i=$((i+1)); rm -f "$SYM_DIR/app-res-$i.zip"
  "$AAPT2" compile --dir "$d" -o "$SYM_DIR/app-res-$i.zip"
  app_res=("$SYM_DIR/app-res-$i.zip" "${app_res[@]}")
done

rm -rf "$GEN_DIR" "$SYM_DIR/java"; mkdir -p "$GEN_DIR" "$SYM_DIR/java"
link_args=()
for z in "${lib_res[@]}" "${app_res[@]}"; do link_args+=(-R "$z"); done
[ -n "${ASSETS:-}" ] && [ -d "$ASSETS" ] && link_args+=(-A "$ASSETS")
echo "aapt2 link: ${#lib_res[@]} library res sets, ${#app_res[@]} app res dirs"
"$AAPT2" link -o "$APK" -I "$FRAMEWORK" --manifest "$MANIFEST" --auto-add-overlay \
  --java "$SYM_DIR/java" --output-text-symbols "$SYM_DIR/R.txt" "${link_args[@]}"

# One R class per library package, holding only that library's own symbols (its R.txt) with
# the ids of the final table (like AGP does). aapt2 --extra-packages would write the whole
# table into every package (60 MB of Java for these libraries).
for i in "${!lib_pkgs[@]}"; do
  pkg=${lib_pkgs[$i]}; out="$GEN_DIR/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { full[$2 " " $3] = $0; next }
    {
      k = $2 " " $3
      if (!(k in full) || (k in done)) next
      done[k] = 1; n = split(full[k], f, " ")
      if (f[1] == "int[]") decl = "public static final int[] " f[3] " = " substr(full[k], index(full[k], "{")) ";"
      else decl = "public static final int " f[3] " = " f[4] ";"
      if (!(f[2] in body)) types[++nt] = f[2]
      body[f[2]] = body[f[2]] "    " decl "\n"
    }
    END {
      print "package " pkg ";\n\n/** Generated from aapt2 R.txt: this library'"'"'s symbols with the app'"'"'s ids. */\npublic final class R {"
      for (i = 1; i <= nt; i++) { printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]] }
      print "}"
    }' "$SYM_DIR/R.txt" "${lib_rtxt[$i]}" > "$out"
done
echo "aapt2: resources in $APK; R classes for ${#lib_pkgs[@]} library packages in $GEN_DIR"

#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars/{main,test}.
# Unpacks their classes onto the class paths, compiles and links their res with src/main/res
# against framework-res.apk ($1), pins every id to the value that the hand-written R.java gives,
# writes the libraries' R classes to target/generated-sources/r, and stops when an id moved.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

links=() packages=()
for aar in "$t"/aars/main/*.aar; do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir.zip"
    links+=(-R "$dir.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aars/test/*.aar; do
  [ -e "$t/aars/main/$(basename "$aar")" ] && continue
  dir="$t/aar/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$t/test-classes"
done

# R.java lines "public static int name = 0x7f...;" under "class type" become the pinned ids
# "com.rensalor.parent:type/name = 0x7f..." (a style's "_" stands for ".") and the lines
# "int type name 0x7f..." that R.txt must hold after the link.
awk -v ids="$t/aar/ids.txt" '/static final class/ { type = $5 }
     /public static int/ { sub(/;/, "", $6); print "int " type " " $4 " " $6
                           name = $4; if (type == "style") gsub(/_/, ".", name)
                           print "com.rensalor.parent:" type "/" name " = " $6 > ids }' \
  src/main/java/com/rensalor/parent/R.java | sort > "$t/aar/expected.txt"

aapt2 compile --dir src/main/res -o "$t/aar/app.zip"
aapt2 link -o "$t/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R "$t/aar/app.zip" --stable-ids "$t/aar/ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$t/R.txt"
rm "$t/generated-sources/r/com/rensalor/parent/R.java"

# Every id that R.java gives must be the linked one.
missing=$(sort "$t/R.txt" | comm -23 "$t/aar/expected.txt" -)
if [ -n "$missing" ]; then
  echo "R.java ids that the linked resources do not give:" >&2
  echo "$missing" >&2
  exit 1
fi

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the classes of the AAR dependencies on
# the class paths and runs Debian's aapt to make R and the resource apk that Robolectric loads.
# Usage: android-prepare.sh <target dir>; the AAR lists come from maven-dependency-plugin.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes"

# aar_dir <aar>: where the AAR is unzipped, named group-artifact-version (artifact names repeat)
aar_dir() {
  echo "$aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"
}

# explode <aar list file> <class dir>: unzips each AAR and copies its classes into the class dir
explode() {
  local list=$1 out=$2 aar name dir jar
  [ -s "$list" ] || return 0
  for aar in $(tr ':' ' ' < "$list"); do
    dir=$(aar_dir "$aar")
    name=$(basename "$dir")
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      touch "$dir/.done"
    fi
    [ -f "$out/.$name" ] && continue
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: an empty jar
    done
    touch "$out/.$name"
  done
}
explode "$target/aars-main.txt" "$target/classes"
explode "$target/aars-test.txt" "$target/test-classes"

# aapt: R for the app and every library with resources, and target/resources.ap_
stamp=$target/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
args=() extra=()
for aar in $(tr ':' ' ' < "$target/aars-main.txt"); do
  dir=$(aar_dir "$aar")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  case "$aar" in */androidx/*) continue;; esac
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$stamp"

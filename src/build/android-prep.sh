#!/usr/bin/env bash
# Unpacks the classes of every .aar that Maven copied to target/android/aar/{main,test} into
# target/classes (or target/test-classes), then runs aapt once over the app's res and the res of
# each .aar: it writes the R classes to target/generated-sources/r and the resources apk that
# Robolectric loads to target/android/resources.ap_.
# Arguments: <target dir> <framework-res.apk> <extra R packages, colon separated> [overlay res dir]
# The overlay (the tests' src/test/res: server addresses on this machine) goes over the app's res in
# the resources apk; it only holds values the app's res has too, so R doesn't change.
set -euo pipefail
target=$1 framework=$2 extra=${3:-} overlay=${4:-}
base=$(cd "$(dirname "$0")/../.." && pwd)
work=$target/android
log=$work/android-prep.log
mkdir -p "$work/unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
: > "$log"

if ! command -v aapt >/dev/null; then
  echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

unzip_to() { # <archive> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

res_args=()
if [ -n "$overlay" ] && [ -d "$overlay" ]; then res_args+=(-S "$overlay"); fi
res_args+=(-S "$base/src/main/res")
packages=$extra
for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$work/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/unpacked/$scope/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"
      unzip_to "$aar" "$dir"
      echo "unpacked $name" >> "$log"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -s "$jar" ]; then unzip_to "$jar" "$out"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ -n "$pkg" ]; then packages=${packages:+$packages:}$pkg; fi
    fi
  done
done

cmd=(aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}"
     -I "$framework" -J "$target/generated-sources/r" -F "$work/resources.ap_")
if [ -n "$packages" ]; then cmd+=(--extra-packages "$packages"); fi
echo "${cmd[*]}" >> "$log"
"${cmd[@]}" >> "$log"
# The app keeps its own com.elvodex.android.Manifest; aapt's copy of the declared permissions goes.
rm -f "$target/generated-sources/r/com/elvodex/android/Manifest.java"

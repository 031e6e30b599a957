#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied, puts their classes on the class path and links
# the app's resources with theirs through aapt, which writes R.java for the app and every library package.
#   prepare-aars.sh TARGET FRAMEWORK_APK   main AARs: classes into TARGET/classes, R into TARGET/generated-sources/r
#   prepare-aars.sh TARGET test            test AARs: classes into TARGET/test-classes
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

# R classes that the code imports from libraries that are not in the build (they only name ids).
extra_r_packages="com.facebook me.zhanghai.android.materialprogressbar"

unpack() { # AAR-DIR CLASSES-DIR -> prints each unpacked folder
  local aar dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      # this aapt rejects <id name="x"/> in value files
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -print0 |
          xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      fi
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
      done
      rm -rf "$2/META-INF"
    fi
    echo "$dir"
  done
}

if [ "${2:-}" = test ]; then
  unpack "$target/test-aars" "$target/test-classes" > /dev/null
  exit 0
fi

framework=$2
dirs=$(unpack "$target/aars" "$target/classes")
res_args=(); packages=$extra_r_packages
for dir in $dirs; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages $pkg"
done
packages=$(echo $packages | tr ' ' '\n' | sort -u | grep -vx 'com.ixbeto.glideapp' | paste -sd: -)

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$packages"

# The watch app (src/watch/AndroidManifest.xml) links the same resources with its own manifest into its own
# resource apk for Robolectric; its R is the phone link's (same resources, so the same ids: one package).
aapt package -f --auto-add-overlay \
  -M "$base/src/watch/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -F "$target/watch-resources.ap_"

#!/usr/bin/env bash
# Build step for the Android parts Maven can't handle on its own (called by pom.xml at generate-sources):
# unpacks each AAR from target/aar, puts its classes on the class path (target/aar-classes, copied into target/classes) and links
# src/main/res with the AARs' res through Debian's aapt, writing R for the app, com.learn.lib and each
# library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}; gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/aar-x" "$out/aar-classes"
resargs=(); pkgs=com.learn.lib
for aar in "$out"/aar/*.aar; do
  d=$out/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/aar-classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/aar-classes"; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs=$pkgs:$p;; esac
  fi
done
cp -r "$out/aar-classes/." "$out/classes/"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  "${assets[@]}" --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

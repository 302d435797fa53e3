#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path, links all resources into target/app.ap_
# with Debian's aapt and compiles an R class for the app and each library.
set -e
cd target
mkdir -p classes r
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -q "$a" -d "$d"
  unzip -q -o "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r \
  --custom-package com.ixvoro.theme --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.ap_
javac -nowarn -d classes $(find r -name R.java)

#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and makes R with aapt (README: Build).
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
for file in target/aar-files/*.aar; do
  dir="$aars/$(basename "$file" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
mkdir -p target/classes target/generated-sources/r
res_args=()
packages=()
for dir in "$aars"/*/; do
  if [ -f "$dir/classes.jar" ]; then
    skip=()
    # The VK SDK's old login classes are replaced by stubs/ (README: Stand-ins)
    [ "$(basename "$dir")" = androidsdk ] && skip=(-x 'com/vk/sdk/VKSdk.class' 'com/vk/sdk/VKSdk$*' \
      'com/vk/sdk/VKUIHelper*' 'com/vk/sdk/dialogs/VKCaptchaDialog*' 'com/vk/sdk/api/VKBatchRequest*')
    unzip -qo "$dir/classes.jar" -d target/classes "${skip[@]}"
  fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  ${extra:+--extra-packages "$extra"}
# The app keeps its own Manifest.java (its permission names); aapt's copy would be a duplicate class.
rm -f target/generated-sources/r/com/renrovan/tubik/Manifest.java

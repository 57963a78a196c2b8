#!/usr/bin/env bash
# Does what the Android build tools would do before javac: unpacks the AARs that Maven copied
# (classes into target/classes, res/ to aapt), links the app's resources with Debian's aapt into
# R.java and target/TainanBus.ap_, tells Robolectric where they are, and builds the stand-ins'
# native library (stubs/native), certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r $T/native
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x "META-INF/*" >/dev/null 2>&1 || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # the old aapt rejects <id name="x"/> in values
    { grep -rl '<id name=' "$d"/res/values* 2>/dev/null || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # src/main/java holds androidx.lifecycle.runtime.R with its own id
    [ "$p" = androidx.lifecycle.runtime ] || pkgs+=("$p")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FW -F $T/TainanBus.ap_
# src/main/java holds the app's Manifest class
rm $T/generated-sources/r/tms/tw/governmentcase/TainanBus/Manifest.java
# Robolectric's AssetManager.list names an asset folder only from a directory entry in the .ap_,
# and aapt writes none (BeaconMonitorService looks for the folder html5inc)
python3 - $T/TainanBus.ap_ <<'PY'
import sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as z:
    names = set(z.namelist())
    for d in sorted({n[:i + 1] for n in names if n.startswith("assets/") for i, c in enumerate(n) if c == "/"} - names):
        z.writestr(d, b"")
PY
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/TainanBus.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=tms.tw.governmentcase.TainanBus
PROPS
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/TainanBus.c -o $T/native/libTainanBus.so
# the literal hosts in the code answer on this machine (stubs/server), over TLS with a self-signed certificate
A=${STANDIN_ADDRESS:-127.0.0.1}
printf '127.0.0.1 localhost\n%s 2384.tainan.gov.tw endpoint-tainan.spot.ms beacon-service.example\n' "$A" > $T/hosts
[ -f $T/standin.jks ] || keytool -genkeypair -keystore $T/standin.jks -storepass standin -keypass standin \
  -alias standin -keyalg RSA -validity 3650 -dname CN=standin \
  -ext SAN=dns:2384.tainan.gov.tw,dns:endpoint-tainan.spot.ms,dns:localhost,ip:127.0.0.1 >/dev/null 2>&1

#!/usr/bin/env bash
# The test command: system packages, then one Maven command that builds and runs the tests.
# `mvn -q` hides Surefire's "Tests run:" summary, so a plain summary line is printed from its reports.
set -uo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh || exit 1
mvn -q -B verify
rc=$?
echo   # Maven leaves ANSI reset codes without a newline; keep the summary alone on its line
python3 - <<'PY' || true
import glob, xml.etree.ElementTree as ET
t = f = e = s = 0
for path in glob.glob('target/surefire-reports/TEST-*.xml'):
    r = ET.parse(path).getroot()
    t += int(r.get('tests', 0)); f += int(r.get('failures', 0)); e += int(r.get('errors', 0)); s += int(r.get('skipped', 0))
print(f"{t - f - e - s} passed, {f + e} failed, {s} skipped")
PY
exit $rc

#!/usr/bin/env bash
# The start command: builds the app, then launches MainActivity under Robolectric (the host here)
# with the resource server stand-in on localhost, prints the screen's texts and a screenshot path.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dredirect.output=false \
  | grep -v '^\[' | sed -n '/^Screen texts:/,/^Screenshot:/p'

#!/usr/bin/env python3
"""Counts the compiler's errors per folder of src/main/java/ai/selrira/chief, from a kotlinc log."""
import collections, os, re, sys

counts = collections.Counter()
for line in open(sys.argv[1], errors="replace"):
    m = re.match(r"(\S+?\.(?:kt|java)):\d+:\d+: error: ", line)
    if m:
        folder = os.path.dirname(m.group(1).split("src/main/java/", 1)[-1]).removeprefix("ai/selrira/chief")
        counts[folder.strip("/") or "."] += 1
    elif line.startswith("error: "):
        counts["(no file)"] += 1
for folder, n in sorted(counts.items()):
    print(f"{n:6d}  {folder}")
print(f"{sum(counts.values()):6d}  errors in all")

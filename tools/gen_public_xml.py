#!/usr/bin/env python3
"""Writes values/public.xml from the committed hand-made R.java files, for the resources that
res/ defines, so that aapt2 gives each of them exactly its committed id.

usage: gen_public_xml.py --r R.java [--r R2.java] --res src/main/res --public out/values/public.xml
"""
import argparse, os, re, sys

def parse_r(path):
    out, cur = [], None
    src = open(path, encoding='utf-8').read()
    for m in re.finditer(r'static final class (\w+)|static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+)\s*;', src):
        if m.group(1):
            cur = m.group(1)
        elif cur != 'styleable':
            out.append((cur, m.group(2), int(m.group(3), 0) & 0xffffffff))
    return out

def defined_in_res(resdir):
    have = {}
    for d in os.listdir(resdir):
        t = d.split('-')[0]
        for f in os.listdir(os.path.join(resdir, d)):
            p = os.path.join(resdir, d, f)
            text = open(p, 'rb').read().decode('utf-8', 'replace') if f.endswith('.xml') else ''
            for mm in re.finditer(r'@\+id/([A-Za-z0-9_.]+)', text):
                have[('id', mm.group(1))] = mm.group(1)
            if t != 'values':
                have[(t, f.split('.')[0])] = f.split('.')[0]
                continue
            for mm in re.finditer(r'<(string|color|dimen|bool|integer|style|attr|drawable|array|string-array|integer-array)\s+[^>]*?name="([^"]+)"', text):
                typ = {'string-array': 'array', 'integer-array': 'array'}.get(mm.group(1), mm.group(1))
                have[(typ, mm.group(2).replace('.', '_'))] = mm.group(2)
            for mm in re.finditer(r'<item\s+[^>]*?type="(\w+)"[^>]*?name="([^"]+)"', text):
                have[(mm.group(1), mm.group(2).replace('.', '_'))] = mm.group(2)
    return have

ap = argparse.ArgumentParser()
ap.add_argument('--r', action='append', required=True)
ap.add_argument('--res', required=True)
ap.add_argument('--public', required=True)
a = ap.parse_args()

syms = {}
for r in a.r:
    for typ, name, val in parse_r(r):
        if syms.setdefault((typ, name), val) != val:
            sys.exit(f'conflict {typ}/{name}: {syms[(typ, name)]:#x} vs {val:#x}')
have = defined_in_res(a.res)
os.makedirs(os.path.dirname(os.path.abspath(a.public)), exist_ok=True)
with open(a.public, 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (typ, name), v in sorted(syms.items(), key=lambda kv: kv[1]):
        if (typ, name) in have:
            f.write(f'    <public type="{typ}" name="{have[(typ, name)]}" id="0x{v:08x}" />\n')
    f.write('</resources>\n')

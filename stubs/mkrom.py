#!/usr/bin/env python3
"""Builds the stand-in firmware res/raw/syspc2.bin: the bytes left of '|' in syspc2.lst, at their addresses."""
import os

here = os.path.dirname(os.path.abspath(__file__))
rom = bytearray(b'\xff' * 0x4000)
for line in open(os.path.join(here, 'syspc2.lst')):
    if line[:1] != ';' and '|' in line:
        addr, *data = line.split('|')[0].split()
        for i, b in enumerate(data):
            rom[int(addr, 16) - 0xc000 + i] = int(b, 16)
with open(os.path.join(here, 'res', 'raw', 'syspc2.bin'), 'wb') as f:
    f.write(rom)

#!/usr/bin/env python3
"""Writes the eleven minimal MIDI files Level.soundFiles names: one track, a note or two each."""
import struct

NOTES = {"Principal": (60, 64), "ComienzoNivel": (67, 72), "Muerte": (48, 43), "Bip": (84,), "Bop": (72,),
         "Crece": (60, 67), "Encoge": (67, 60), "Disparo": (96,), "Vida": (72, 76), "GameOver": (52, 45),
         "Menu": (64, 69)}

def midi(notes):
    track = b"\x00\xc0\x50"                       # program 80 (square lead)
    for n in notes:
        track += bytes([0x00, 0x90, n, 0x60, 0x30, 0x80, n, 0x40])   # note on, 48 ticks later note off
    track += b"\x00\xff\x2f\x00"                  # end of track
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track

for name, notes in NOTES.items():
    with open(f"src/main/resources/{name}.mid", "wb") as f:
        f.write(midi(notes))

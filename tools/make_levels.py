#!/usr/bin/env python3
"""Writes the three stage files GameLogic reads (state 21) in the layout it parses; run from the repo root.

Header (big-endian ints): S, S stage offsets, P, P path offsets, L, L stage counts, the stage ids of each
level, E, E x {area order, stage count}. Stage: short seconds (tenths in TimeAttack.bin), short object count,
short group count, per group {short children, short parent, short sprites, sprites x {byte type, short x,
short y}, short path count, path slots}, short K, K path ids. Path: short frames, frames x {byte dx, byte dy}
in 1/16 px; frame 0 plays only once.
"""
import struct

# Object types per area (type families A-E).
PLAIN = (4, 18, 23, 43, 48)
MULTI = (6, 20, 25, 45, 50)         # three hits: 6 -> 5 -> 4
HARD = (54, 57, 60, 63, 66)         # two hits: 54 -> 53
BOMB = (7, 21, 26, 46, 51)          # explosive
STEEL = (8, 22, 27, 47, 52)         # indestructible
ONEWAY = (28, 30, 32, 34, 36)       # breaks when hit from below
ROLES = {"p": PLAIN, "m": MULTI, "h": HARD, "x": BOMB, "i": STEEL, "u": ONEWAY}
CAPSULE, CANNON, BOSS = 88, 11, 14

# Paths: 0 sways 24 px sideways, 1 bobs 8 px, 2 sways 40 px.
PATHS = [[(0, 0)] + [(8, 0)] * 48 + [(-8, 0)] * 96 + [(8, 0)] * 48,
         [(0, 0)] + [(0, 4)] * 32 + [(0, -4)] * 64 + [(0, 4)] * 32,
         [(0, 0)] + [(8, 0)] * 80 + [(-8, 0)] * 160 + [(8, 0)] * 80]

# Layouts on a 24 x 16 px grid from (12, 40): 9 columns, x 12..228. "c" is a capsule carrier, "C" a cannon
# (keep the cells right of and below it free). A "moving" row is a child group of the root on a path.
LAYOUTS = {
    "rows": (["ppppppppp", "mmmmmmmmm", "ppppppppp", "", "hh.hhh.hh", "....c...."], None),
    "pyramid": (["....m....", "...mxm...", "..ppppp..", ".ppppppp.", "pphpcphpp"], None),
    "checker": (["i.p.p.p.i", ".p.m.m.p.", "p.x.p.x.p", ".p.p.p.p.", "i.p.c.p.i"], None),
    "moving": (["hhhhhhhhh", "ppppppppp", "", "", "", "i.pxppp.i"], (3, ".pmpmpmp.", 0)),
    "cannon": (["....C....", "", "p.ppppp.p", "pmm...mmp", "..i.c.i.."], None),
    "oneway": (["ppppppppp", "..m.x.m..", "uuuuuuuuu", "", "", "", "ppppcpppp"], (4, "..hhhhh..", 1)),
    # minigame goals: explosives, clear, cannon (the first cannon or explosive in the file decides)
    "blast": (["pxpxpxpxp", "ppppppppp", "xpppxpppx", "", "pp.pcp.pp"], None),
    "blast2": (["..x...x..", ".ppp.ppp.", "pxpxpxpxp", ".ppp.ppp.", "....c...."], (5, "..ppxpp..", 0)),
    "clear": (["ppppppppp", "pmpmpmpmp", "ppppppppp", "", "i..pcp..i"], None),
    "clear2": (["", ".hhhhhhh.", ".ppppppp.", "..ppppp..", "...pcp..."], (0, ".pmpmpmp.", 0)),
    "cannon2": (["C......C.", "", "ppppppppp", "i.mmmmm.i"], None),
}


def cell(col, row):
    return 12 + 24 * col, 40 + 16 * row


def sprites(rows, area, first_row=0, first_col=0):
    out = []
    for r, line in enumerate(rows):
        for c, ch in enumerate(line):
            x, y = cell(first_col + c, first_row + r)
            if ch in ROLES:
                out.append((ROLES[ch][area], x, y))
            elif ch == "c":
                out.append((CAPSULE, x, y))
            elif ch == "C":
                out.append((CANNON, x, y))
    return out


def layout(name, area):
    """Returns the groups of a stage: (parent, sprites, path slots)."""
    rows, moving = LAYOUTS[name]
    groups = [(-1, sprites(rows, area), [])]
    if moving:
        row, line, _ = moving
        groups.append((0, sprites([line], area, row), [0]))
    return groups, ([moving[2]] if moving else [])


def boss(area):
    """Area 2, stage 11: the boss sways above a wall; its cannons and the capsule stay hidden until it calls them."""
    static = sprites(["", "", "", "", "", "", "C...c..C.", "..h.h.h.."], area)
    return [(-1, static, []), (0, [(BOSS, 90, 40)], [0])], [2]


def stage(seconds, groups, path_ids):
    data = struct.pack(">hhh", seconds, sum(len(g[1]) for g in groups), len(groups))
    for index, (parent, objects, seq) in enumerate(groups):
        children = sum(1 for g in groups if g[0] == index)
        data += struct.pack(">hhh", children, parent, len(objects))
        for t, x, y in objects:
            data += struct.pack(">bhh", t, x, y)
        data += struct.pack(">h", len(seq)) + b"".join(struct.pack(">h", s) for s in seq)
    return data + struct.pack(">h", len(path_ids)) + b"".join(struct.pack(">h", p) for p in path_ids)


def level_file(path, records, levels):
    """records: stage record bytes; levels: stage ids per area (5 areas)."""
    paths = [struct.pack(">h", len(p)) + b"".join(struct.pack(">bb", dx, dy) for dx, dy in p) for p in PATHS]
    entries = [(area, 12) for area in range(5)]   # area order and 12 stages each: sizes the score tables
    head = 4 + 4 * len(records) + 4 + 4 * len(paths) + 4 + 4 * len(levels) + 4 * sum(map(len, levels)) + 4 + 8 * len(entries)
    offsets, pos = [], head
    for blob in records + paths:
        offsets.append(pos)
        pos += len(blob)
    ints = [len(records)] + offsets[:len(records)] + [len(paths)] + offsets[len(records):] + [len(levels)]
    ints += [len(ids) for ids in levels] + [i for ids in levels for i in ids] + [len(entries)]
    ints += [v for e in entries for v in e]
    with open(path, "wb") as f:
        f.write(struct.pack(">%di" % len(ints), *ints) + b"".join(records) + b"".join(paths))


def make(path, seconds, names_per_area, extra=None):
    records, index, levels = [], {}, []
    for area in range(5):
        ids = []
        for s, name in enumerate(names_per_area):
            key = ((extra and extra(area, s)) or name, area)
            if key not in index:
                groups, path_ids = boss(area) if key[0] == "boss" else layout(key[0], area)
                index[key] = len(records)
                records.append(stage(seconds(key[0]), groups, path_ids))
            ids.append(index[key])
        levels.append(ids)
    level_file(path, records, levels)


MAIN = ["rows", "pyramid", "checker", "moving", "cannon", "oneway"] * 2
make("src/main/resources/ArkanoidLevels.bin", lambda n: 180 if n == "boss" else 90, MAIN,
     lambda area, s: "boss" if area == 2 and s == 11 else None)
make("src/main/resources/TimeAttack.bin", lambda n: 450, ["rows", "pyramid", "checker"])
make("src/main/resources/minigames.bin", lambda n: 60, ["blast", "clear", "cannon2", "blast2", "clear2", "cannon"])

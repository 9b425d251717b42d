#!/usr/bin/env python3
"""Writes placeholder resources for the game into src/main/resources (run from the repo root).

Formats: see /work/shared/RESOURCES.md. Outputs:
  level-9 + res0..resN  pack index and packs: the data file (entry named ""), the 47 .ani files, their images,
                        the tileset, every GameScreen/MenuScreen image, weapon skins <n>.png, sounds
  map<id>.map (0..46), head_N.png, sp.png, cp.png   plain files at the jar root
Art is one flat colour per kind of thing; the data and the maps are just enough to play map 19 sub-map 1
(new game) and map 7 sub-map 2 (behind the exit). Stdlib only.
"""
import os, re, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
CHUNK = 16384  # size of every pack file but the last (exercises reads that cross packs)


def pk(fmt, *v):
    return struct.pack('>' + fmt, *v)


def utf(s):  # DataInputStream.readUTF (BMP text without NUL: plain UTF-8)
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s)
    e = s.encode()
    return pk('H', len(e)) + e


def png(w, h, pal, px=lambda x, y: 0):  # indexed 8-bit PNG (has PLTE, so the palette filter can recolour it)
    def chunk(t, d):
        return pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(px(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(pk('I', c)[1:] for c in pal)) + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


# ---- colours: one per kind of thing ----
COL = dict(player=0x3060e0, enemy=0xd03030, boss=0x9030c0, npc=0xe0a020, item=0x20c0c0, fx=0xff80c0,
           prop=0x8b5a2b, ui=0xc8c8e0, shadow=0x303030, ground=0x4a8a3a, wall=0x707070)

# ---- .ani: kind -> (image w, h, frames [(region x, y, w, h, draw dx, dy)]) ----
# frame 0 = standing; 1 = wide (attack) / low (opened chest); 2 = low (hurt, dead) / debris
KINDS = dict(
    player=(24, 24, [(0, 0, 16, 24, -8, -20), (0, 0, 24, 24, -12, -20), (0, 12, 24, 12, -12, -8)]),
    enemy=(24, 20, [(0, 0, 16, 20, -8, -16), (0, 0, 24, 20, -12, -16), (0, 10, 24, 10, -12, -6)]),
    boss=(40, 32, [(0, 0, 32, 32, -16, -28), (0, 0, 40, 32, -20, -28), (0, 16, 40, 16, -20, -12)]),
    npc=(16, 24, [(0, 0, 16, 24, -8, -20)]),
    prop=(16, 16, [(0, 0, 16, 16, -8, -12), (0, 8, 16, 8, -8, -4), (4, 8, 8, 8, -4, -4)]),
    item=(10, 10, [(0, 0, 10, 10, -5, -10)]),
    fx=(16, 16, [(0, 0, 16, 16, -8, -14), (4, 4, 8, 8, -4, -10)]))
ANIS = ('hero lubiao exp npc_wuqishang hp_mp_huifu dieboom putongjizhong levelup baoxiang box addhp baoji '
        'skill_zhaohuan skill_xuanzhuan skill_lianwu skill_fen1 skill_fen2 skill_fen3 enemy_0 enemy_1 enemy_2 '
        'enemy_3 enemy_4 enemy_5 npc_nana npc_cunzhang npc_kazi npc_leimi npc_luren npc_luoke npc_mama '
        'npc_qiangni npc_shibingzhang npc_weisi boss_bailong npc_xiaobing chimney splash3 boss_heiyiren grass '
        'boss_hero effect_0 skill_jingzhi box2 enemy_arrow kulou windmill').split()  # = GameData.animationFiles
ANI_KIND = ('player prop item npc item fx fx fx prop prop fx fx fx fx fx fx fx fx ' + 'enemy ' * 6 + 'npc ' * 10
            + 'boss npc prop fx boss prop boss fx fx prop fx prop prop').split()
assert len(ANIS) == len(ANI_KIND) == 47
SKILL = ((0, 1, 1, 0), 3)
HERO = {6: ((0, 1, 1, 0), 2), 9: ((0, 1, 1, 0), 2), 12: ((0, 1, 1, 0), 2), 18: ((0, 1, 1, 0), 4),
        21: ((0, 1, 1, 0), 4), 30: ((0, 1, 0, 1, 0, 1), 3), 36: ((2, 0), 4), 42: ((0, 2, 2, 2), 4),
        15: SKILL, 24: SKILL, 27: SKILL, 33: SKILL, 39: SKILL, 45: SKILL, 48: SKILL}
# BattleUnit.playAction: 0 idle, 3 walk, 6/9/12 attacks (hit on frames 1..6), 15/18 hurt, 21 knocked down
UNIT = {6: ((0, 1, 1, 1, 1, 1, 0), 2), 9: ((0, 1, 1, 1, 1, 1, 0), 2), 12: ((0, 1, 1, 1, 1, 1, 0), 2),
        15: ((2, 0, 0), 3), 18: ((2, 0, 0), 3), 21: ((2, 2, 2, 0), 3)}


def actions(i, kind):  # -> list of (frame sequence, ticks per frame); counts cover a 3-way header reading too
    if kind == 'player':
        n, spec, dflt = 51, HERO, ((0, 0, 0, 0), 3)
    elif kind in ('enemy', 'boss'):
        n, spec, dflt = 24, UNIT, ((0, 0, 0, 0), 3)
    elif i == 8:  # chest: 0 closed, 1 open, 2 opening (BattleUnit.onScriptEvent(0))
        n, spec, dflt = 5, {1: ((1,) * 4, 3), 2: ((0, 1, 0, 1), 3)}, ((0, 0, 0, 0), 3)
    elif i in (9, 39, 43, 45):  # breakables: 1 = breaking (GameScreen.damageEnemy), then removed
        n, spec, dflt = 4, {1: ((0, 1, 2, 2), 2)}, ((0, 0, 0, 0), 3)
    else:  # effects end after one pass; everything else loops
        n, spec, dflt = 3, {}, ((0, 1, 0, 1), 2) if kind == 'fx' else ((0, 0, 0, 0), 3)
    return [spec.get(a, dflt) for a in range(n)]


def ani(i):
    kind = ANI_KIND[i]
    w, h, frames = KINDS[kind]
    boxes = 3 if kind in ('player', 'enemy', 'boss') else 1  # 1 body box, 2 reach box (m_Frames)
    o = pk('Bb', 1, 0) + utf('spr_' + kind) + pk('H', len(frames))
    for rx, ry, rw, rh, dx, dy in frames:
        assert rx + rw <= w and ry + rh <= h, (kind, 'region outside image')
        o += pk('4H', rx, ry, rw, rh)
    o += pk('H', len(frames))
    for f, (rx, ry, rw, rh, dx, dy) in enumerate(frames):
        # 1 module (image 0, region f, at dx,dy, untransformed), then the body box and maybe the reach box
        o += pk('BBBBbbB', 1, boxes, 0, f, dx, dy, 0) + pk('4b', dx, dy, dx + rw, dy + rh)
        if boxes & 2:
            o += pk('4b', dx - 12, dy, dx + rw + 12, dy + rh)
    acts = actions(i, kind)
    assert len(acts) >= {'player': 49, 'enemy': 22, 'boss': 22}.get(kind, {8: 3, 9: 2, 39: 2, 43: 2, 45: 2}.get(i, 1))
    o += pk('H', len(acts))
    for seq, dur in acts:
        assert seq and all(f < len(frames) for f in seq) and dur > 0
        o += pk('B', len(seq)) + b''.join(pk('Bb', f, dur) for f in seq) + b'\0'
    return o + bytes(7)  # header 4 x 0 (no direction variants), draw offset 0,0, no module table


# ---- data file (GameData.loadData): items, equipment, monsters ----
def data():
    items = []
    for kind, t, vals in (('Bình máu', 0, (100, 250, 500, 1000)), ('Bình phép', 1, (50, 100, 200, 400))):
        items += [('%s %d' % (kind, k + 1), 'Hồi %d %s' % (v, 'HP' if t == 0 else 'MP'), t, v, 20 * 2 ** k)
                  for k, v in enumerate(vals)]
    stats = ('HP', 'MP', 'Công', 'Thủ', 'Né', 'Chính xác', 'Bạo kích', 'Toàn năng', 'Rơi đồ', 'Kinh nghiệm',
             'Hút máu')
    for g, (name, base) in enumerate(zip(stats, (50, 30, 3, 3, 2, 1, 5, 1, 2, 5, 1))):  # ids 8..51, types 2..12
        items += [('Pha lê %s %d' % (name, k + 1), 'Khảm: %s +%d' % (name, base * (k + 1)), 2 + g,
                   base * (k + 1), 2 * (k + 1)) for k in range(4)]
    items += [('Phiếu', 'Đổi lấy pha lê', 13, 1, 10), ('Chìa khóa', 'Vật phẩm nhiệm vụ', 14, 0, 100)]
    assert len(items) == 54 and items[52][2] == 13 and items[0][2] == 0 and items[4][2] == 1
    o = pk('h', len(items)) + b''.join(utf(n) + utf(d) for n, d, *_ in items)
    o += b''.join(pk('3h', t, v, p) for _, _, t, v, p in items)
    slots = ('Vũ khí', 'Giày', 'Áo giáp', 'Găng tay', 'Phụ kiện')
    names, rows, prices = [], [], []
    for e in range(108):  # id = base * 3 + grade
        b, g = divmod(e, 3)
        s = b * 5 // 36
        tier = b - (s * 36 + 4) // 5
        v = (tier + 1) * (2 + g)
        st = [(3 * v, 0, 0, g, 0, 0, 0), (0, v // 2, v, 0, 0, 0, 0), (0, 2 * v, 0, 0, 0, 10 * v, 0),
              (v, 0, 0, 0, v, 0, 0), (0, 0, 0, g + 1, 0, 5 * v, 5 * v)][s]
        names.append('%s %d%s' % (slots[s], tier + 1, '+' * g))
        rows.append((s,) + st + (min(3, g + tier // 4),))
        prices.append(100 * v * (g + 1))
    assert rows[0][0] == 0 and all(0 <= r[0] < 5 and 0 <= r[8] <= 3 for r in rows) and min(prices) > 0
    o += pk('h', 108) + b''.join(map(utf, names)) + b''.join(pk('9h', *r) for r in rows)
    o += b''.join(pk('i', p) for p in prices)
    # monster rows = animSet (template byte 7): hp atk def accuracy element level step gold item equipBase
    mons = [('Quái 0', 60, 25, 2, 10, 0, 1, 2, 30, 0, 0), ('Quái 1', 80, 30, 3, 12, 1, 2, 2, 40, 4, 8),
            ('Quái 2', 100, 35, 4, 14, 2, 3, 2, 50, 1, 15), ('Cung thủ', 90, 30, 3, 16, 3, 3, 1, 50, 5, 22),
            ('Quái 4', 120, 40, 5, 18, 0, 4, 2, 60, 2, 29), ('Quái 5', 140, 45, 6, 20, 1, 5, 2, 70, 6, 1),
            ('Rồng trắng', 1500, 60, 10, 30, 2, 8, 3, 500, 3, 2),
            ('Người áo đen', 1200, 55, 8, 30, 3, 7, 3, 400, 7, 9),
            ('Aragon', 3000, 70, 12, 35, 0, 10, 4, 800, 3, 35)]
    assert all(-1 <= m[10] <= 35 and m[9] < len(items) for m in mons)
    return o + pk('h', len(mons)) + b''.join(utf(m[0]) for m in mons) + b''.join(pk('10h', *m[1:]) for m in mons)


# ---- maps ----
GROUND, WALL = 0, 1  # tile ids in tiles.png, also the collision values (0 free, 1 solid)
SCENE_ARGS = (3, 0, 2, 1, 0, 2, 1, 0, 1, 1, 1, 2, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 2, 1, 0, 3, 7, 1, 0, 2, 1)  # ops 0..30
PAGE_ARGS = {8: 1, 22: 0, 28: 6, 32: 1, 37: 0, 39: 0, 47: 2, 48: 0, 60: 1}  # the ScriptEngine ops used here


def T(anim, page=255, flags=4, animset=0):  # object template: pages, anim, action 0, facing down, flags, centred on the tile
    return (page, 255, anim, 0, 4, flags, 0x11, animset)


def ops(code, args):  # -> [(position, op)]; checks the argument bytes are there
    j, out = 0, []
    while j < len(code):
        out.append((j, code[j]))
        j += 1 + args[code[j]]
    assert j == len(code), code
    return out


def sub(msgs=(), scenes=((20,),), pages=(), objs=()):  # one sub-map section; objs = [(x, y, template)]
    tpl = list(dict.fromkeys(t for _, _, t in objs))
    for s in scenes:  # dialogs name a message and a speaker (-1 or a character id); every scene ends
        assert s[-1] == 20 and all(s[j + 2] < len(msgs) and -1 <= s[j + 1] < 19 for j, op in ops(s, SCENE_ARGS) if op == 0)
    for p in pages:  # jumps land inside the page; scene starts name a scene of this sub-map
        assert len(p) < 256 and all((0 <= j + 1 + p[j + 1] < len(p)) if op == 8 else (p[j + 1] < len(scenes))
                                    for j, op in ops(p, PAGE_ARGS) if op in (8, 47))
    assert all(t[0] == 255 or t[0] < len(pages) for t in tpl) and len(tpl) < 128
    o = pk('b', len(msgs)) + b''.join(map(utf, msgs))
    for block in (scenes, pages):
        o += pk('b', len(block)) + b''.join(pk('B', len(s)) + bytes(b & 255 for b in s) for s in block)
    o += pk('b', len(tpl)) + b''.join(bytes(t) for t in tpl)
    cols = sorted({x for x, _, _ in objs})  # columns by tileX, objects in a column by tileY
    o += pk('b', len(cols)) + b''.join(pk('bb', x, sum(1 for ox, _, _ in objs if ox == x)) for x in cols)
    for x in cols:
        o += b''.join(pk('bB', y, tpl.index(t)) for ox, y, t in sorted(objs, key=lambda a: a[1]) if ox == x)
    return o


def mapfile(w, h, wall, subs):
    n = w * h
    tiles = bytes(WALL if wall(i % w, i // w) else GROUND for i in range(n))
    coll = bytes((tiles[i] << 4) | (tiles[i + 1] if i + 1 < n else 0) for i in range(0, n, 2))
    o = pk('b', 1) + utf('tiles') + pk('bbbb', 0, w, h, 1) + tiles  # 1 tileset, w x h, 1 layer
    o += pk('b', 0) + bytes(n // 4 + 1)  # no flag bits; attributes all 0 (no mirroring)
    o += pk('b', 1) + coll + bytes(n // 2 + 1 - len(coll)) + bytes(2)  # 1 collision layer; block heights of tiles 0,1
    return o + pk('b', len(subs)) + b''.join(pk('h', len(s)) + s for s in subs)


def build_maps():
    starts = {19: {1: (16, 12)}, 7: {2: (16, 12)}, 10: {2: (18, 6)}, 11: {2: (7, 11), 0: (15, 3)},
              0: {9: (34, 23)}, 39: {2: (16, 15)}, 27: {2: (15, 19)}, 36: {2: (19, 9)}, 1: {3: (8, 36)},
              24: {1: (3, 16)}}  # newGame, BattleUnit exits, MenuScreen warp/teleport
    sizes = {19: (44, 24), 7: (36, 24)}
    inner = {19: {(26, y) for y in range(1, 23) if not 9 <= y <= 15} | {(x, y) for x in range(6, 10) for y in (3, 4, 5)},
             7: {(x, y) for x in (10, 11) for y in (5, 6)}}  # a fence with a gap and a hut; a pillar
    chest_maps = (37, 38, 11, 21, 29, 43)  # GameData.chestDrops: a chest there drops an equipment
    talk = lambda act: (48,) + act + (22, 8, -(len(act) + 3))  # wait for fire beside it, act, yield, loop
    home = (39, 28, 19, 1, 16, 12, 2, 0, 22, 8, -2)  # on contact go to map 19 sub 1 (op 28), then idle (16 08 FE)
    out = {}
    for m in range(47):
        st = starts.get(m, {})
        w, h = sizes.get(m, (max(24, 6 + max([x for x, _ in st.values()] + [0])),
                             max(18, 6 + max([y for _, y in st.values()] + [0]))))
        wall = lambda x, y: x in (0, w - 1) or y in (0, h - 1) or (x, y) in inner.get(m, ())
        subs = []
        for s in range(max(3, 1 + max(st, default=0))):
            sx, sy = st.get(s, (w // 2, h // 2))
            msgs, scenes, pages, objs = (), ((20,),), [home], [(max(1, sx - 2), sy, T(1, 0))]
            if m in chest_maps:
                pages.append(talk((32, 0)))
                objs.append((sx + 2, sy, T(8, len(pages) - 1)))
            if (m, s) == (19, 1):  # new game: village with every kind of NPC, then a field with enemies
                msgs = ('Làng thử nghiệm. Bấm phím giữa cạnh một người để nói chuyện.|Quái vật ở phía đông, '
                        'cột mốc ở cuối đường dẫn tới bản đồ 7.',
                        'Mẹ: Con cẩn thận nhé! Diệt hết quái vật rồi chạm vào cột mốc.',
                        'Đội trưởng: Ta đưa cậu tới chiến trường.', 'Người áo đen: Dịch chuyển tức thời?')
                scenes = ((0, 0, 0, 0, 1, 20), (0, 9, 1, 1, 1, 20), (0, 11, 2, 1, 1, 27, 4, 20),
                          (0, 16, 3, 1, 1, 27, 7, 20))  # opening; talk; warp (menu 16); teleport (menu 21)
                pages = [talk((47, 1, 0)), talk((32, 4)), talk((32, 3)), talk((32, 13)), talk((47, 2, 0)),
                         talk((47, 3, 0)), talk((32, 0)), (60, 100), (39, 32, 1, 37, 22, 8, -6)]
                objs = [(12, 9, T(30, 0)), (14, 9, T(27, 1)), (16, 9, T(24, 2)), (18, 9, T(3, 3)),
                        (20, 9, T(32, 4)), (22, 9, T(35, 5)), (12, 15, T(8, 6)), (15, 15, T(9)), (17, 15, T(39)),
                        (31, 8, T(18, 7, 12, 0)), (33, 15, T(18, 7, 12, 0)), (35, 11, T(19, 7, 12, 1)),
                        (40, 12, T(1, 8))]  # 6 NPCs, chest, box, grass, 3 enemies, exit (mode 1 -> map 7/2)
            elif (m, s) == (7, 2):  # behind the exit: more enemies (enemy_3 shoots arrows)
                msgs, scenes = ('Bản đồ 7: quái vật ở phía đông.|Cột mốc bên trái đưa về làng.',), ((0, -1, 0, 0, 1, 20),)
                pages.append((60, 100))
                objs += [(24, 9, T(20, 1, 12, 2)), (25, 15, T(20, 1, 12, 2)), (28, 12, T(21, 1, 12, 3))]
            assert not wall(sx, sy) and all(not wall(x, y) and (x, y) != (sx, sy) for x, y, _ in objs), (m, s)
            subs.append(sub(msgs, scenes, pages, objs))
        out['map%d.map' % m] = mapfile(w, h, wall, subs)
    return out


def sounds():
    midi = lambda note: (b'MThd' + pk('IHHH', 6, 0, 1, 96) + b'MTrk'
                         + pk('I', 12) + bytes((0, 0x90, note, 64, 96, 0x80, note, 0, 0, 0xFF, 0x2F, 0)))
    pcm = bytes(0x60 if (i // 10) % 2 else 0xA0 for i in range(800))
    wav = (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', len(pcm)) + pcm)
    return {'0.mid': midi(60), '1.wav': wav, 'bg0.mid': midi(48)}


def main():
    flat = lambda w, h, c: png(w, h, [COL[c]])
    pack = {'': data()}
    pack.update((n + '.ani', ani(i)) for i, n in enumerate(ANIS))
    pack.update(('spr_%s.png' % k, flat(w, h, k)) for k, (w, h, _) in KINDS.items())
    pack['tiles.png'] = png(32, 16, [COL['ground'], COL['wall']], lambda x, y: x // 16)  # tile 0 ground, 1 wall
    ui = dict(num=(105, 14), english=(208, 8), item_num=(50, 7), skills=(16, 16), status_num=(74, 7),
              softkey=(10, 28), hand=(16, 11), menu_biankuang=(22, 12), menu_ingamestring=(36, 44),
              critical=(16, 16), pointtip=(39, 48), status_hit=(30, 17), status_hitnum=(110, 17),
              menu_bg=(128, 160), foreword=(128, 40), gameover=(128, 48), menu_0=(128, 32))
    ui.update((n, (8, 8)) for n in 'statusbar hitnum hitnum_1 hitnumeffect topic_frame topic_frame_1 topic_frame_2 '
              'statuslife shortkey_num exp_st uinum menu_string foreword_1 foreword_2 foreword_3'.split())
    pack.update((n + '.png', flat(w, h, 'ui')) for n, (w, h) in ui.items())
    pack.update(('%s.png' % n, flat(16, 16, 'item')) for n in 'item_0 item_1 item_2 item_3 equip_0 equip_1 '
                'equip_2 equip_3 equip_4'.split())
    pack['shadow_0.png'] = flat(16, 6, 'shadow')
    pack.update(('%d.png' % n, flat(16, 16, 'player')) for n in range(36))  # weapon skins <equipId/3>.png
    pack.update(sounds())
    plain = build_maps()
    plain.update(('head_%d.png' % n, flat(32, 32, 'player' if n == 0 else 'npc')) for n in (0, 9, 11, 16, 17))
    plain['sp.png'], plain['cp.png'] = png(128, 160, [COL['ui']]), png(128, 160, [COL['ground']])

    os.makedirs(OUT, exist_ok=True)
    for f in os.listdir(OUT):
        if re.fullmatch(r'res\d+', f):
            os.remove(os.path.join(OUT, f))
    stream, index = b'', b''
    for name, blob in pack.items():  # one virtual stream cut into CHUNK-sized files
        part, off = divmod(len(stream), CHUNK)
        assert off < CHUNK and part < 128
        index += utf(name) + pk('ibi', len(blob), part, off)
        stream += blob
    plain['level-9'] = pk('ii', CHUNK, len(pack)) + index
    plain.update(('res%d' % (p // CHUNK), stream[p:p + CHUNK]) for p in range(0, len(stream), CHUNK))
    for name, blob in plain.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(blob)
    print('%d pack entries in %d packs (%d bytes), %d files' % (len(pack), -(-len(stream) // CHUNK), len(stream),
                                                               len(plain)))


if __name__ == '__main__':
    main()

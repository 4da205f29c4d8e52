#!/usr/bin/env python3
"""Writes the placeholder drawable PNGs to src/main/res/drawable (rerun: python3 tools/placeholders.py).

Each image is one plain shape on a transparent background, coloured by kind. Names that are
<selector> XMLs in res/drawable (SELECTORS) get no PNG.
"""
import os
import re
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'src', 'main', 'res', 'drawable')
SELECTORS = {'back_btn', 'btn_tour', 'checkbox', 'checkbox_small', 'coin_bg', 'menu_btn', 'menu_btn_green'}


def frames(start, count):
    """Sprite frame names: frame i replaces the last len(str(i)) characters of the start name."""
    return [start[:len(start) - len(str(i))] + str(i) for i in range(count)]


def names():
    out = []
    for start, count in [('arrow_00', 2), ('audience_left_00000', 4), ('audience_right_00000', 4),
                         ('ball_00000', 25), ('ball_shadow_000', 1), ('curses_00000', 6),
                         ('effect_hit_00000', 4), ('racket_orientation_360_00000', 36),
                         ('racket_throw_00000', 5), ('referee_00', 5), ('referee_chair_00', 1),
                         ('referee_fall_behind_00000', 14), ('referee_fall_front_00000', 14),
                         ('tennis_field_00', 1), ('tennis_field_net_00', 1)]:
        out += frames(start, count)
    anims = {'idle': 33, 'idle_ball': 33, 'idle_happy': 33, 'idle_sad': 33, 'hit1': 11, 'hit2': 11,
             'serve1': 10, 'serve2': 11, 'racquet_throw_floor': 45, 'racquet_throw_referee_player': 19}
    for run in ['back', 'front', 'l', 'l_back', 'l_front', 'r', 'r_back', 'r_front']:
        anims['run_' + run] = 6
    for n in range(1, 9):
        for anim, count in anims.items():
            # the resource list has an eleventh serve1 frame for player1 only
            count += 1 if (n == 1 and anim == 'serve1') else 0
            out += frames('player%d_%s_00000' % (n, anim), count)
        out.append('tournament_player%d' % n)
    for n in range(1, 6):
        out += ['tournament%d' % n, 'tournament%d_win' % n, 'tournament_logo_game_%d_0' % n]
    for kind in ['icon', 'text']:
        out.append('common_google_signin_btn_%s_disabled' % kind)
        for tone in ['dark', 'light']:
            for suffix in ['', '_focused', '_normal', '_normal_background']:
                out.append('common_google_signin_btn_%s_%s%s' % (kind, tone, suffix))
    out += ('arrow_left arrow_right back_btn_pressed background_gradient background_image '
            'btn_tour_disabled btn_tour_pressed button button_back button_black_pause button_coin '
            'button_green button_tournament checkbox_selected checkbox_unselected '
            'checkbox_small_selected checkbox_small_unselected coin_bg_pressed coin_btn '
            'common_full_open_on_phone core_logo dialog_body dialog_body_sec dialog_title gamesel '
            'googleg_disabled_color_18 googleg_standard_color_18 ic_launcher ic_plusone_medium_off_client '
            'ic_plusone_small_off_client ic_plusone_standard_off_client ic_plusone_tall_off_client '
            'menu_btn_disabled menu_btn_green_pressed menu_btn_pressed message_table '
            'tournament_board_bg_image tournament_lines tournament_player_empty '
            'tournament_player_empty_desaturated tournament_player_winner tutorial_phone_1 '
            'tutorial_phone_2 tutorial_phone_3 tutorial_touch_backhand tutorial_touch_forehand '
            'tutorial_wear_1 tutorial_wear_2 tutorial_wear_3').split()
    return sorted(set(out) - SELECTORS)


# player1 blue, 2 red, 3 purple, 4 teal, 5 magenta, 6 brown, 7 lime, 8 dark grey
PLAYER_COLOURS = ['1e88e5', 'e53935', '8e24aa', '00897b', 'd81b60', '795548', 'c0ca33', '424242']
GOLD, GREY, SIGNIN = 'ffc107', '9e9e9e', 'common_google_signin_btn_'
# (name pattern, width, height, shape, colour rrggbb[aa], None = the player's); first match wins
LOOKS = [
    (r'arrow_left', 16, 16, 'tri_left', 'ffffff'), (r'arrow_', 16, 16, 'tri_right', 'ffffff'),
    (r'audience_', 16, 32, 'round', '808080'),
    (r'ball_shadow', 16, 8, 'oval', '404040'), (r'ball_', 16, 16, 'oval', 'f5e829'),
    (r'curses_', 16, 16, 'oval', 'f8bbd0'), (r'effect_hit_', 16, 16, 'oval', 'fff59d'),
    (r'racket_', 16, 16, 'oval', 'ff9800'),
    (r'referee_chair', 16, 32, 'rect', '6d4c41'), (r'referee_', 16, 32, 'round', '8b1a1a'),
    (r'tennis_field_net', 64, 8, 'rect', 'ffffff'),
    (r'tennis_field_00|background_image', 64, 36, 'rect', '3a8f3a'),
    (r'background_gradient', 64, 36, 'rect', '10243e'),
    (r'player(\d)_', 16, 32, 'round', None), (r'tournament_player(\d)$', 16, 16, 'rect', None),
    (r'tournament_player_empty_desaturated', 16, 16, 'rect', GREY),
    (r'tournament_player_empty', 16, 16, 'rect', '616161'),
    (r'tournament_player_winner', 16, 16, 'rect', 'c79100'),
    (r'tournament_board_bg_image', 48, 32, 'rect', '1b3d2f'),
    (r'tournament_lines', 48, 32, 'rect', '15304f'),
    (r'tournament', 32, 32, 'oval', GOLD), (r'tutorial_', 32, 24, 'rect', '81d4fa'),
    (SIGNIN + 'icon_dark_focused', 16, 16, 'rect', '1a5fc8'), (SIGNIN + 'icon_dark', 16, 16, 'rect', '4285f4'),
    (SIGNIN + 'icon_light_focused', 16, 16, 'rect', 'e0e0e0'), (SIGNIN + 'icon_light', 16, 16, 'rect', 'ffffff'),
    (SIGNIN + 'text_dark_focused', 64, 16, 'rect', '1a5fc8'), (SIGNIN + 'text_dark', 64, 16, 'rect', '4285f4'),
    (SIGNIN + 'text_light_focused', 64, 16, 'rect', 'e0e0e0'), (SIGNIN + 'text_light', 64, 16, 'rect', 'ffffff'),
    (SIGNIN + 'icon_disabled', 16, 16, 'rect', 'bdbdbd'), (SIGNIN + 'text_disabled', 64, 16, 'rect', 'bdbdbd'),
    (r'googleg_standard', 16, 16, 'oval', '4285f4'), (r'googleg_', 16, 16, 'oval', GREY),
    (r'menu_btn_green_pressed', 64, 16, 'round', '1b5e20'), (r'menu_btn_pressed', 64, 16, 'round', '1b4d1e'),
    (r'btn_tour_pressed', 64, 16, 'round', '0d3c73'), (r'back_btn_pressed', 64, 16, 'round', '7f1919'),
    (r'coin_bg_pressed', 64, 16, 'round', '3e2723'), (r'.*_disabled', 64, 16, 'round', '777777'),
    (r'checkbox_small_selected', 12, 12, 'rect', '43a047'), (r'checkbox_small', 12, 12, 'frame', 'bdbdbd'),
    (r'checkbox_selected', 16, 16, 'rect', '43a047'), (r'checkbox', 16, 16, 'frame', 'bdbdbd'),
    (r'coin_btn|button_coin', 16, 16, 'oval', GOLD), (r'button_black_pause', 16, 16, 'pause', '000000'),
    (r'button_green', 64, 16, 'round', '43a047'), (r'button_back', 64, 16, 'round', 'c62828'),
    (r'button_tournament', 64, 16, 'round', '1565c0'), (r'button$', 64, 16, 'round', '2e7d32'),
    (r'ic_launcher', 48, 48, 'oval', '43a047'), (r'ic_plusone', 16, 16, 'rect', 'dd4b39'),
    (r'dialog_title', 64, 16, 'rect', '0d1452'), (r'dialog_body_sec', 16, 16, 'rect', '283593'),
    (r'dialog_body', 16, 16, 'rect', '1a237e'), (r'message_table', 16, 32, 'rect', '000000b0'),
    (r'gamesel', 64, 16, 'round', '37474f'),
    (r'', 16, 16, 'rect', 'cfd8dc'),  # common_full_open_on_phone, core_logo
]


def inside(shape, x, y, w, h):
    u, v = (x + 0.5) / w, (y + 0.5) / h  # pixel centre, 0..1
    if shape == 'oval':
        return (u - 0.5) ** 2 + (v - 0.5) ** 2 <= 0.25
    if shape == 'round':  # rectangle with corners rounded by a quarter of the short side
        r = min(w, h) / 4.0
        cx, cy = min(max(x + 0.5, r), w - r), min(max(y + 0.5, r), h - r)
        return (x + 0.5 - cx) ** 2 + (y + 0.5 - cy) ** 2 <= r * r
    if shape == 'tri_right':
        return u >= 0.2 and abs(v - 0.5) <= (0.8 - u) * 0.8
    if shape == 'tri_left':
        return u <= 0.8 and abs(v - 0.5) <= (u - 0.2) * 0.8
    if shape == 'frame':
        return min(x, y, w - 1 - x, h - 1 - y) < 2
    return True  # rect, pause


def pixel(shape, colour, x, y, w, h):
    if shape == 'pause' and 0.25 <= y / h < 0.75 and int(x * 8 / w) in (2, 5):
        return b'\xff\xff\xff\xff'  # two white bars on the black square
    if not inside(shape, x, y, w, h):
        return b'\0\0\0\0'
    return bytes.fromhex(colour if len(colour) == 8 else colour + 'ff')


def png(w, h, rows):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    raw = b''.join(b'\0' + row for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    cache = {}
    for name in names():
        for pattern, w, h, shape, colour in LOOKS:
            m = re.match(pattern, name)
            if m:
                colour = colour or PLAYER_COLOURS[int(m.group(1)) - 1]
                break
        key = (w, h, shape, colour)
        if key not in cache:
            cache[key] = png(w, h, [b''.join(pixel(shape, colour, x, y, w, h) for x in range(w))
                                    for y in range(h)])
        with open(os.path.join(OUT, name + '.png'), 'wb') as f:
            f.write(cache[key])


if __name__ == '__main__':
    main()

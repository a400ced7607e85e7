"""Stand-in for the wallpaper host that the app's wallpaper picker (WallpapersFragment) lists its
pictures on; used by stubs/rest/server.py, which serves it on 443 under the host's name with the
third-party hosts' certificate (stubs/tls/media.crt).

  storage.wallpapers.example  /<bucket: 40 hex>/wallpaper/<picture: 32 hex>   a PNG

Each picture is made here: one plain colour, the first six hex digits of the picture's id.
"""

import re

HOST = "storage.wallpapers.example"
SIZE = 96


def handle(path, png):
    """(status, content type, bytes) of a picture, or None when the path names none."""
    m = re.fullmatch(r"/[0-9a-f]{40}/wallpaper/([0-9a-f]{32})", path)
    if not m:
        return None
    return 200, "image/png", png(m.group(1)[:6], SIZE)

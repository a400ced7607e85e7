"""Stand-in for the third-party media search APIs that the app's facades call (GiphyFacade,
YoutubeFacade, CoubFacade, FreeSoundFacade) and for the REST API's bing/images/search; used by
stubs/rest/server.py, which serves them on 443 under the hosts those facades name.

It searches a small local set of media (stubs/rest/media.json: a title, tags and a colour each) by
the query's words and answers in each API's response shape, as the app's response classes read it:
  - api.giphy.com       /v1/gifs/search?q&offset          {data: [{images: {original, fixed_width_still}}], pagination}
  - www.googleapis.com  /youtube/v3/search?q&maxResults&pageToken   {nextPageToken, items: [{id, snippet}]}
  - coub.com            /api/v2/search/coubs?q&page       {coubs: [{title, picture, file_versions}], page, total_pages}
  - www.freesound.org   /apiv2/search/text/?query&page    {count, next, results: [{name, previews, images, duration, filesize}]}
  - bing/images/search?q&offset (the REST API)            {value: [{name, contentUrl, thumbnailUrl, encodingFormat, width, height}]}
The media themselves are made from each entry's colour and served by server.py under media/ of the
API's base URL: a GIF (two frames), a PNG picture, a WAV tone.
"""

import io
import json
import math
import re
import struct
import wave
from urllib.parse import quote

HOSTS = ("api.giphy.com", "www.googleapis.com", "coub.com", "www.freesound.org")
GIPHY_PAGE = 25
YOUTUBE_PAGE = 20
COUB_PAGE = 10
FREESOUND_PAGE = 15
BING_PAGE = 50
SIZE = 64
TONE_SECONDS = 1.0


def gif(color_hex, size=SIZE):
    """A GIF of two frames, the colour and a darker one (LZW codes of 8 bits, a clear code every 126)."""
    rgb = bytes(int(color_hex[i:i + 2], 16) for i in (0, 2, 4))
    palette = (rgb + bytes(c // 2 for c in rgb)).ljust(128 * 3, b"\x00")
    out = b"GIF89a" + struct.pack("<HHBBB", size, size, 0xF6, 0, 0) + palette
    out += b"\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00"
    for index in (0, 1):
        codes = bytearray()
        for i in range(size * size):
            if i % 126 == 0:
                codes.append(128)
            codes.append(index)
        codes += b"\x80\x81"
        data = b"".join(bytes((len(codes[i:i + 255]),)) + bytes(codes[i:i + 255]) for i in range(0, len(codes), 255))
        out += b"\x21\xf9\x04\x04\x32\x00\x00\x00" + b"\x2c" + struct.pack("<HHHHB", 0, 0, size, size, 0)
        out += b"\x07" + data + b"\x00"
    return out + b"\x3b"


def tone(color_hex, seconds=TONE_SECONDS, rate=8000):
    """A WAV tone whose pitch comes from the colour."""
    freq = 200 + int(color_hex, 16) % 800
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(int(rate * seconds))))
    return buf.getvalue()


class MediaSearch:
    def __init__(self, catalogue_path, media_url, png):
        with open(catalogue_path) as f:
            self.items = json.load(f)
        self.media_url = media_url
        self.png = png

    def find(self, query):
        """Entries where each word of the query starts a word of the title or the tags."""
        words = re.findall(r"\w+", (query or "").lower())
        if not words:
            return []
        found = []
        for item in self.items:
            own = re.findall(r"\w+", " ".join([item["title"]] + item["tags"]).lower())
            if all(any(w.startswith(q) for w in own) for q in words):
                found.append(item)
        return found

    def url(self, item, kind):
        return self.media_url + "media/%s.%s" % (quote(item["id"]), kind)

    def file(self, name):
        """(content type, bytes) of a media file, or None."""
        m = re.fullmatch(r"([\w-]+)(_wave)?\.(gif|png|wav)", name)
        item = m and next((i for i in self.items if i["id"] == m.group(1)), None)
        if not item:
            return None
        kind = m.group(3)
        if kind == "gif":
            return "image/gif", gif(item["color"])
        if kind == "png":
            return "image/png", self.png(item["color"], SIZE)
        return "audio/wav", tone(item["color"])

    def handle(self, host, path, query):
        """(status, json-able) for a third-party API's request, or None when no route matches."""
        p = path.strip("/")
        if host == "api.giphy.com" and p == "v1/gifs/search":
            found = self.find(query.get("q"))
            offset = int(query.get("offset") or 0)
            page = found[offset:offset + GIPHY_PAGE]
            image = {"url": None, "width": SIZE, "height": SIZE}
            return 200, {"data": [{"id": i["id"], "type": "gif", "url": self.url(i, "gif"), "source_tld": i["title"],
                                   "images": {"original": dict(image, url=self.url(i, "gif")),
                                              "fixed_width_still": dict(image, url=self.url(i, "png"))}}
                                  for i in page],
                         "pagination": {"total_count": len(found), "count": len(page), "offset": offset}}
        if host == "www.googleapis.com" and p == "youtube/v3/search":
            found = self.find(query.get("q"))
            start = int(query.get("pageToken") or 0)
            size = int(query.get("maxResults") or 5)
            answer = {"items": [{"id": {"videoId": i["id"]},
                                 "snippet": {"title": i["title"],
                                             "thumbnails": {"default": {"url": self.url(i, "png"), "width": SIZE, "height": SIZE}}}}
                                for i in found[start:start + size]]}
            if start + size < len(found):
                answer["nextPageToken"] = str(start + size)
            return 200, answer
        if host == "coub.com" and p == "api/v2/search/coubs":
            found = self.find(query.get("q"))
            page = max(int(query.get("page") or 1), 1)
            pages = max((len(found) + COUB_PAGE - 1) // COUB_PAGE, 1)
            return 200, {"page": page, "total_pages": pages,
                         "coubs": [{"title": i["title"], "picture": self.url(i, "png"), "file": self.url(i, "gif"),
                                    "file_versions": {"html5": {
                                        "video": {"med": {"url": self.url(i, "gif")}, "high": {"url": self.url(i, "gif")}},
                                        "audio": {"med": {"url": self.url(i, "wav")}, "high": {"url": self.url(i, "wav")}}}}}
                                   for i in found[(page - 1) * COUB_PAGE:page * COUB_PAGE]]}
        if host == "www.freesound.org" and p == "apiv2/search/text":
            found = self.find(query.get("query"))
            page = max(int(query.get("page") or 1), 1)
            rest = found[page * FREESOUND_PAGE:]
            return 200, {"count": len(found),
                         "next": "https://www.freesound.org/apiv2/search/text/?query=%s&page=%d" % (quote(query.get("query", "")), page + 1) if rest else None,
                         "results": [{"name": i["title"], "duration": TONE_SECONDS, "filesize": len(tone(i["color"])),
                                      "previews": {"preview-hq-mp3": self.url(i, "wav")},
                                      "images": {"waveform_m": self.media_url + "media/%s_wave.png" % quote(i["id"])}}
                                     for i in found[(page - 1) * FREESOUND_PAGE:page * FREESOUND_PAGE]]}
        return None

    def bing(self, query):
        found = self.find(query.get("q"))
        offset = int(query.get("offset") or 0)
        return {"value": [{"name": i["title"], "contentUrl": self.url(i, "png"), "thumbnailUrl": self.url(i, "png"),
                           "encodingFormat": "png", "width": SIZE, "height": SIZE}
                          for i in found[offset:offset + BING_PAGE]]}

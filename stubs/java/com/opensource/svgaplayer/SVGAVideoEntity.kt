// Stand-in for SVGAPlayer-Android (not served by any registry): a decoded animation. Here it holds
// the downloaded file's bytes; nothing is rendered from them.
package com.opensource.svgaplayer

class SVGAVideoEntity(val bytes: ByteArray)

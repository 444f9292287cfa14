/** Real bitmaps: an undecodable file gives null, and drawn pixels can be read back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.welrobex.androidtools;

import org.robolectric.annotation.GraphicsMode;

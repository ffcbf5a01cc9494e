/*
 * Subclasses AndroidX FileProvider without changes; all behaviour comes from the base class.
 */
package com.zenreno.plus

import androidx.core.content.FileProvider

class ApkFileProvider : FileProvider()

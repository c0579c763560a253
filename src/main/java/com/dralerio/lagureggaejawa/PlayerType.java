package com.dralerio.lagureggaejawa;

/** How remote tracks are played: streamed as they arrive, or downloaded into the audio cache first. */
public enum PlayerType { STREAM, DOWNLOAD }

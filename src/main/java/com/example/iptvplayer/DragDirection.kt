package com.example.iptvplayer

enum class DragDirection { Horizontal, Vertical }

package com.velvetor.jessui.builder

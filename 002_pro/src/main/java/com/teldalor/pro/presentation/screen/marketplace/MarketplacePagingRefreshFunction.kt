package com.teldalor.pro.presentation.screen.marketplace

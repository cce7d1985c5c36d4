package com.zaltetro.crtm.inspeccion.fragments.headless

package com.liulishuo.sprout.flutter

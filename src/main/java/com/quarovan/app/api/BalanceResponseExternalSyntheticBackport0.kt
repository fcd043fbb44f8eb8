package com.quarovan.app.api

figure data v1

# paths: count, then speed, number of points and the points (x y) from where a target appears
8
2 2  0 0  0 260
2 4  0 0  0 80  60 120  220 140
2 4  0 0  0 80  -60 120  -220 140
3 4  0 0  80 60  160 20  260 -40
3 4  0 0  -80 60  -160 20  -260 -40
4 2  0 0  0 300
1 6  0 0  0 70  20 80  -20 80  0 70  0 260
1 6  0 0  0 80  50 80  50 100  -50 100  -50 80

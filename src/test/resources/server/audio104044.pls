[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:18089/audio104044_live
Title1=Hill Radio Live
Length1=-1
Version=2

[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:18089/audio272397_live
Title1=Bridge Radio Live
Length1=-1
Version=2
